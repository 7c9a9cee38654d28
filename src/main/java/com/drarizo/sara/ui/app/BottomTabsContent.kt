/*
 * Draws a bottom tab bar inside a constrained box, with a gradient indicator pill one tab wide
 * that slides under a row of equally wide icon-and-label tabs. While isDragging is true, the
 * indicator follows a shared pixel drag offset; otherwise it springs to the active tab's slot.
 * Whenever the active tab, the width or the drag state changes, a launched effect writes the
 * active slot's pixel position back into that offset. Taps only report a tab through onTabSelected
 * and do not change activeTab here.
 */
package com.drarizo.sara.ui.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.ReportGmailerrorred
import androidx.compose.material.icons.outlined.SpaceDashboard
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.enums.EnumEntries
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxWithConstraintsScope.BottomTabsContent(
    tabs: EnumEntries<AppTab>,
    density: Density,
    activeTab: AppTab,
    isDragging: MutableState<Boolean>,
    dragOffsetPx: MutableFloatState,
    onTabSelected: (AppTab) -> Unit
) {
    // Because the when below must be exhaustive, AppTab has four entries, so a 400.dp bar gives
    // 100.dp slots.
    val tabWidth = maxWidth / tabs.size
    // The same slot width in pixels, for example 250f at density 2.5, for comparison with
    // dragOffsetPx.
    val tabWidthPx = with(density) { maxWidth.toPx() / tabs.size }
    // indexOf returns -1 for a missing tab; the clamp puts the indicator in the first slot instead
    // of off the left edge.
    val activeIndex = tabs.indexOf(activeTab).coerceAtLeast(0)

    // The lambda is rebuilt only when the slot width or index changes, so it captures the current
    // pair of values.
    val autoSnapAnimation: suspend CoroutineScope.() -> Unit = remember(tabWidthPx, activeIndex) {
        { indicatorSnapEffect(tabWidthPx, activeIndex, isDragging, dragOffsetPx) }
    }
    // This runs autoSnapAnimation again after each tab change, width change or start or end of a
    // drag.
    LaunchedEffect(activeTab, maxWidth, isDragging.value, autoSnapAnimation)

    val indicatorOffset by animateDpAsState(
        targetValue = if (isDragging.value) {
            // During a drag the raw pixel offset is turned into dp, and the spring below smooths
            // out jumps between touch events.
            with(density) { dragOffsetPx.floatValue.toDp() }
        } else {
            // At rest the target is the slot's left edge, for example 100.dp * 2 = 200.dp for the
            // third tab.
            tabWidth * activeIndex
        },
        animationSpec = spring(
            dampingRatio = 0.82f,
            stiffness = 520f
        ),
        label = "bottomBarIndicator"
    )

    // This box is emitted before the Row into the enclosing box, so it is drawn beneath the tab
    // content.
    Box(
        modifier = Modifier
            .offset(x = indicatorOffset)
            .width(tabWidth)
            .height(64.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.92f),
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.86f)
                    )
                )
            )
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        tabs.forEach { tab ->
            val selected = tab == activeTab
            val scale by animateFloatAsState(
                targetValue = if (selected) 1.03f else 0.97f,
                animationSpec = spring(
                    dampingRatio = 0.78f,
                    stiffness = 460f
                ),
                label = "tabScale"
            )
            val contentColor by animateColorAsState(
                targetValue = if (selected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
                animationSpec = tween(260),
                label = "tabTint"
            )
            // Remembering the lambda keeps its identity stable across recompositions until the
            // callback or tab changes.
            val onTabClick: () -> Unit = remember(onTabSelected, tab) { { onTabSelected(tab) } }

            // weight(1f) in a full-width Row gives each tab maxWidth / tabs.size, which matches
            // the indicator width.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp)
                    .scale(scale)
                    .clip(RoundedCornerShape(24.dp))
                    .clickable(onClick = onTabClick),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                val icon = when (tab) {
                    AppTab.Panel -> Icons.Outlined.SpaceDashboard
                    AppTab.Phishing -> Icons.Outlined.GppMaybe
                    AppTab.Tehditler -> Icons.Outlined.ReportGmailerrorred
                    AppTab.Ayarlar -> Icons.Outlined.Tune
                }
                Icon(
                    imageVector = icon,
                    contentDescription = tab.shortTitle,
                    tint = contentColor
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = tab.shortTitle,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Normal,
                    color = contentColor
                )
            }
        }
    }
}

// Keeps the drag offset aligned with the active tab while no drag is in progress.
private suspend fun indicatorSnapEffect(
    tabWidthPx: Float,
    activeIndex: Int,
    isDragging: MutableState<Boolean>,
    dragOffsetPx: MutableFloatState
) {
    // The offset is left untouched during a drag.
    if (!isDragging.value) {
        // Example: 250f * 2 = 500f, the indicator's resting left edge in pixels.
        dragOffsetPx.floatValue = tabWidthPx * activeIndex
    }
}

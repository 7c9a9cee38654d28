/*
 * Turns a horizontal drag across the bottom bar into a tab choice. Drag start seeds the shared
 * offset from the active tab, each drag step shifts it within the bar, and drag end rounds it to
 * the nearest tab and reports that tab. Both mutable states come from the caller.
 */
package com.drarizo.sara.ui.app

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.enums.EnumEntries
import kotlin.math.roundToInt

/**
 * The active tab is fixed when the handler is built, so drag start uses that tab.
 */
internal class BottomTabsDragHandler(
    private val tabs: EnumEntries<AppTab>,
    private val activeTab: AppTab,
    private val isDragging: MutableState<Boolean>,
    private val dragOffsetPx: MutableFloatState,
    private val onTabSelected: (AppTab) -> Unit,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // With width 400 and 4 tabs, each tab is 100 px wide and the offset stays within 0 to 300.
        // An offset of 260 gives 2.6, which rounds to tab 3.
        detectHorizontalDragGestures(
            // Start dragging from the active tab's position.
            onDragStart = {
                isDragging.value = true
                dragOffsetPx.floatValue = size.width.toFloat() /
                    tabs.size * maxOf(tabs.indexOf(activeTab), 0)
            },
            // Snap to the nearest tab and select it.
            onDragEnd = {
                val tabWidth = size.width.toFloat() / tabs.size
                val index = (dragOffsetPx.floatValue / tabWidth).roundToInt()
                    .coerceIn(0, tabs.lastIndex)
                isDragging.value = false
                onTabSelected(tabs[index])
            },
            onDragCancel = { isDragging.value = false },
            // Keep the indicator within the bar.
            onHorizontalDrag = { _, dragAmount ->
                val tabWidth = size.width.toFloat() / tabs.size
                val maxOffset = size.width.toFloat() - tabWidth
                dragOffsetPx.floatValue = (dragOffsetPx.floatValue + dragAmount).coerceIn(0f, maxOffset)
            },
        )
    }
}

/*
 * Renders a scrollable phishing summary screen from the device activity held in the app state's
 * snapshot. PhishingScreen stacks a header, a privacy notice, a card of event counts and a card
 * for the last alert, then hands the recent signal list to SignalTimeline. SignalTimeline caps
 * that list and renders each entry through SignalItem. No state is kept here: every value is read
 * from the passed state, and logo taps are only forwarded through onLogoTap.
 */
package com.drarizo.sara.ui.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.drarizo.sara.security.model.LocalThreatSignal
import com.drarizo.sara.security.model.UiSettings

@Composable
fun PhishingScreen(
    modifier: Modifier,
    settings: UiSettings,
    state: AppUiState,
    onLogoTap: () -> Unit
) {
    // The snapshot may be null. In that case deviceActivity is also null and every card below
    // falls back to its default text or zero counts.
    val snapshot = state.snapshot
    val deviceActivity = snapshot?.deviceActivity

    // The background sits before verticalScroll, so the gradient covers the visible area. The
    // padding comes after verticalScroll, so it belongs to the scrolled content and moves with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                    )
                )
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        HeaderSection(
            settings = settings,
            title = "Phishing Merkezi",
            subtitle = "Tüm analizler yalnızca bu cihazda işlenir",
            onLogoTap = onLogoTap
        )
        // The notice text from the device activity is used when present; otherwise a fixed
        // local-processing message is shown.
        SectionCard(
            title = "Yerel gizlilik bildirimi",
            icon = Icons.Outlined.GppMaybe,
            body = deviceActivity?.localOnlyNotice
                ?: "SMS, çağrı, e-posta ve tarayıcı sinyalleri yalnızca bu cihazda analiz edilir."
        )
        // Each count shows 0 when the activity is missing. The last line uses append instead of
        // appendLine, so the text ends without a trailing newline.
        SimpleCard(
            title = "İletişim özeti",
            value = buildString {
                appendLine("SMS: ${deviceActivity?.smsEvents ?: 0}")
                appendLine("E-posta: ${deviceActivity?.emailEvents ?: 0}")
                appendLine("Çağrı: ${deviceActivity?.incomingCalls ?: 0}")
                appendLine("Tarayıcı: ${deviceActivity?.browserSessions ?: 0}")
                append("Phishing uyarısı: ${deviceActivity?.phishingAlerts ?: 0}")
            }.trim(),
            accent = MaterialTheme.colorScheme.primary
        )
        // A missing source or target is shown as "Yok". This value is not trimmed, but its last
        // line also uses append, so it has no trailing newline.
        SimpleCard(
            title = "Şifrelenmiş son uyarı",
            value = buildString {
                appendLine("Kaynak: ${deviceActivity?.lastPhishingSource ?: "Yok"}")
                append("Hedef: ${deviceActivity?.lastPhishingTarget ?: "Yok"}")
            },
            accent = MaterialTheme.colorScheme.secondary
        )
        // orEmpty turns a null signal list into an empty one, so a missing activity reaches the
        // timeline's empty-state message.
        SignalTimeline(deviceActivity?.recentThreatSignals.orEmpty())
    }
}

@Composable
private fun SignalTimeline(signals: List<LocalThreatSignal>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Şifrelenmiş yerel olay akışı", style = MaterialTheme.typography.titleLarge)
            if (signals.isEmpty()) {
                Text(
                    "Henüz kaydedilmiş phishing veya iletişim olayı yok.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Only the first 24 signals are shown, in the list's own order. For example, with
                // 30 signals, 24 cards are rendered and the last 6 are not shown.
                signals.take(24).forEach { signal ->
                    SignalItem(signal)
                }
            }
        }
    }
}

@Composable
private fun SignalItem(signal: LocalThreatSignal) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(signal.source, style = MaterialTheme.typography.titleMedium)
            Text(signal.summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The package line and the marker line appear only when their values are non-null, so
            // card height varies per signal.
            signal.packageName?.let { Text("Paket: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            signal.suspiciousValue?.let { Text("İşaret: $it", color = MaterialTheme.colorScheme.secondary) }
            // createdAt is displayed exactly as stored, without any date formatting.
            Text(
                signal.createdAt,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

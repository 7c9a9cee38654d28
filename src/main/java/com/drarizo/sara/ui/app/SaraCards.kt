/*
 * Holds shared Compose pieces for the screens: a header, plain and tinted info cards, a chip row,
 * and cards for findings, risky files, quarantined files and threat signals. The item cards put
 * their rows inside ItemCard, which tints the background with an accent colour. Finding cards take
 * that accent from levelColor. The cards do no work themselves: each button calls back with a
 * package name, a RiskyFile or a stored path, and the caller decides what happens.
 */
package com.drarizo.sara.ui.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.drarizo.sara.R
import com.drarizo.sara.security.model.AppFinding
import com.drarizo.sara.security.model.LocalThreatSignal
import com.drarizo.sara.security.model.QuarantinedFile
import com.drarizo.sara.security.model.RiskLevel
import com.drarizo.sara.security.model.RiskyFile
import com.drarizo.sara.security.model.UiSettings

/**
 * Logo, greeting and the screen's title. The logo is the tap target that counts developer taps.
 * A logo name with no drawable behind it falls back to the bundled logo.
 */
@Composable
fun HeaderSection(
    settings: UiSettings,
    title: String,
    subtitle: String,
    onLogoTap: () -> Unit,
) {
    val context = LocalContext.current
    // remember is keyed on the resource name, so the lookup runs again only when that setting
    // changes. getIdentifier returns 0 for an unknown name, which selects the fallback.
    val logoId = remember(settings.logoResourceName) {
        context.resources.getIdentifier(settings.logoResourceName, "drawable", context.packageName)
            .takeIf { it != 0 } ?: R.drawable.logo
    }
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // clip comes before clickable, so the tap ripple is drawn inside the rounded shape.
        Image(
            painter = painterResource(logoId),
            contentDescription = "Sara logosu",
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(18.dp))
                .clickable(onClick = onLogoTap),
        )
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The greeting comes from settings, while the title and subtitle come from the calling
            // screen.
            Text("Merhaba, ${settings.displayName}", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.headlineMedium)
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun SectionCard(title: String, icon: ImageVector, body: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // contentDescription is null, so the icon counts as decoration and screen readers read
            // only the title and body.
            Icon(imageVector = icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * A titled value; accent tints the title and the card, so cards of different weight stand apart.
 */
@Composable
fun SimpleCard(title: String, value: String, accent: Color) {
    // With a given accent, the background is that colour at 8% opacity and the border at 35%,
    // while the value text keeps the default colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.08f)),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.35f)),
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = accent)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * One chip per item; selected is an index into items.
 */
@Composable
fun SectionSelector(items: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // horizontalScroll lets a long row of chips run past the screen edge instead of wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A selected value outside 0 until items.size leaves every chip unselected.
        items.forEachIndexed { index, item ->
            FilterChip(selected = index == selected, onClick = { onSelect(index) }, label = { Text(item) })
        }
    }
}

@Composable
fun ThreatSignalContent(signal: LocalThreatSignal) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${signal.source} • ${signal.createdAt}", style = MaterialTheme.typography.titleSmall)
        Text(signal.summary, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The package and marker lines appear only when those fields are not null.
        signal.packageName?.let { Text("Paket: $it", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        signal.suspiciousValue?.let { Text("İşaret: $it", color = MaterialTheme.colorScheme.secondary) }
    }
}

/**
 * The two actions take the package name: remove the app, or mark it as trusted.
 */
@Composable
internal fun FindingCard(finding: AppFinding, onUninstall: (String) -> Unit, onWhitelist: (String) -> Unit) {
    // The same levelColor sets both the card tint and the title colour, so a High finding uses the
    // theme's error colour throughout.
    ItemCard(accent = levelColor(finding.level)) {
        Text("${finding.appName} • ${finding.riskScore} puan", style = MaterialTheme.typography.titleMedium, color = levelColor(finding.level))
        Text("${finding.packageName} • ${levelLabel(finding.level)} • Kurulum: ${finding.installedAt}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        finding.reasons.forEach { Text("• $it") }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons pass only the package name, not the finding, so the handlers must look
            // up anything else they need.
            OutlinedButton(onClick = { onUninstall(finding.packageName) }) { Text("Kaldır") }
            OutlinedButton(onClick = { onWhitelist(finding.packageName) }) { Text("Güvenli say") }
        }
    }
}

@Composable
internal fun RiskyFileCard(file: RiskyFile, onQuarantine: (RiskyFile) -> Unit) {
    // Risky files carry no level here, so they always use the error accent.
    ItemCard(accent = MaterialTheme.colorScheme.error) {
        Text(file.name, style = MaterialTheme.typography.titleMedium)
        Text("${file.section} • ${file.reason}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(file.path, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(onClick = { onQuarantine(file) }) { Text("Karantinaya al") }
    }
}

/**
 * Both actions take the stored path inside the quarantine folder.
 */
@Composable
internal fun QuarantinedFileCard(file: QuarantinedFile, onRestore: (String) -> Unit, onDelete: (String) -> Unit) {
    ItemCard(accent = MaterialTheme.colorScheme.secondary) {
        // The title is the original path, but the buttons pass back storedPath, which is the key
        // the quarantine actions match on.
        Text(file.originalPath, style = MaterialTheme.typography.titleSmall)
        Text("${file.reason} • ${file.quarantinedAt}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { onRestore(file.storedPath) }) { Text("Geri yükle") }
            OutlinedButton(onClick = { onDelete(file.storedPath) }) { Text("Kalıcı sil") }
        }
    }
}

@Composable
internal fun ItemCard(accent: Color, content: @Composable () -> Unit) {
    // Unlike SectionCard and SimpleCard there is no border, so the 6% tint alone shows the accent.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.06f)),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            content()
        }
    }
}

@Composable
internal fun levelColor(level: RiskLevel): Color = when (level) {
    RiskLevel.High -> MaterialTheme.colorScheme.error
    RiskLevel.Medium -> Color(0xFFB26A00)
    RiskLevel.Low -> MaterialTheme.colorScheme.primary
}

/**
 * It needs no theme, so unlike levelColor it is not composable and can be called outside
 * composition.
 */
internal fun levelLabel(level: RiskLevel): String = when (level) {
    RiskLevel.High -> "Yüksek risk"
    RiskLevel.Medium -> "Orta risk"
    RiskLevel.Low -> "Düşük risk"
}

package com.drarizo.sara.ui.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Radar
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.drarizo.sara.security.model.RiskyFile
import com.drarizo.sara.security.model.UiSettings

/**
 * The Panel tab: scan controls, the last snapshot's figures and the actions on its findings.
 * Everything below the controls comes from state.snapshot and is left out until a scan has run.
 */
@Composable
fun DashboardScreen(
    modifier: Modifier,
    settings: UiSettings,
    state: AppUiState,
    onDeveloperTap: () -> Unit,
    onScan: () -> Unit,
    onRequestRootAccess: () -> Unit,
    onUninstall: (String) -> Unit,
    onWhitelistAdd: (String) -> Unit,
    onQuarantine: (RiskyFile) -> Unit,
    onRestoreQuarantine: (String) -> Unit,
    onDeleteFromQuarantine: (String) -> Unit,
) {
    val snapshot = state.snapshot
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        MaterialTheme.colorScheme.background,
                        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                    ),
                ),
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        HeaderSection(
            settings = settings,
            title = AppTab.Panel.title,
            subtitle = "Uygulama, dosya ve cihaz bütünlüğü taraması",
            onLogoTap = onDeveloperTap,
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Button(onClick = onScan, enabled = !state.isScanning) {
                Text(if (state.isScanning) "Taranıyor…" else "Tara")
            }
            OutlinedButton(onClick = onRequestRootAccess) {
                Text("Kök erişimi iste")
            }
        }
        if (state.isScanning) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text("Tarama sürüyor, uygulamalar ve dosyalar inceleniyor.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        state.rootAccessState?.let { rootAccess ->
            SectionCard(
                title = "Kök erişimi",
                icon = Icons.Outlined.AdminPanelSettings,
                body = "${if (rootAccess.granted) "Verildi" else if (rootAccess.available) "İzin bekliyor" else "Mevcut değil"} • ${rootAccess.message}",
            )
        }
        if (snapshot == null) {
            SectionCard(
                title = "Henüz tarama yok",
                icon = Icons.Outlined.Radar,
                body = "Uygulamaları, dosyaları ve cihaz bütünlüğünü incelemek için Tara'ya dokun.",
            )
            return@Column
        }
        SimpleCard(
            title = "Güvenlik puanı",
            value = "${snapshot.securityScore} / 100 • Son tarama: ${snapshot.lastScanAt}",
            accent = when {
                snapshot.securityScore >= 80 -> MaterialTheme.colorScheme.primary
                snapshot.securityScore >= 50 -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.error
            },
        )
        SimpleCard(
            title = "Tarama özeti",
            value = buildString {
                appendLine("Taranan uygulama: ${snapshot.scannedApps}")
                appendLine("Şüpheli uygulama: ${snapshot.suspiciousApps}")
                appendLine("Yüksek risk: ${snapshot.highRiskApps}")
                append("Taranan dosya: ${snapshot.fileScan.scannedFiles} • Riskli: ${snapshot.fileScan.suspiciousFiles}")
            },
            accent = MaterialTheme.colorScheme.secondary,
        )
        SimpleCard(
            title = "Kök ve cihaz bütünlüğü",
            value = buildString {
                appendLine("Kök: ${if (snapshot.rootState.isLikelyRooted) "Olası kök izi" else "İz bulunmadı"}")
                snapshot.rootState.indicators.take(4).forEach { appendLine("• $it") }
                appendLine("Kök erişimi: ${snapshot.rootAccess.message}")
                appendLine("Geliştirici seçenekleri: ${if (snapshot.deviceIntegrity.developerOptionsEnabled) "Açık" else "Kapalı"}")
                appendLine("ADB: ${if (snapshot.deviceIntegrity.adbEnabled) "Açık" else "Kapalı"}")
                append("Ekran kilidi: ${if (snapshot.deviceIntegrity.deviceSecure) "Var" else "Eksik"}")
            },
            accent = if (snapshot.rootState.isLikelyRooted) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        SectionCard(
            title = "Etkinlik",
            icon = Icons.Outlined.History,
            body = snapshot.deviceActivity.installWatchStatus,
        )
        SectionCard(
            title = "Tehdit istihbaratı",
            icon = Icons.Outlined.Inventory2,
            body = with(snapshot.threatIntel) {
                "$source • $signaturesCount imza, $urlRuleCount URL kuralı, $packageRuleCount paket kuralı • Güncelleme: $updatedAt" +
                    (lastSyncAt?.let { " • Eşitleme: $it" } ?: "")
            },
        )
        snapshot.peripheralAlert?.let { alert ->
            SectionCard(title = "Çevre birimi uyarısı", icon = Icons.Outlined.Cable, body = alert)
        }
        if (snapshot.automaticActions.isNotEmpty()) {
            SimpleCard(
                title = "Otomatik işlemler",
                value = snapshot.automaticActions.joinToString("\n") { "• $it" },
                accent = MaterialTheme.colorScheme.tertiary,
            )
        }
        Text("Uygulama bulguları", style = MaterialTheme.typography.titleLarge)
        if (snapshot.findings.isEmpty()) {
            Text("Riskli uygulama bulunmadı.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        snapshot.findings.forEach { finding ->
            FindingCard(finding = finding, onUninstall = onUninstall, onWhitelist = onWhitelistAdd)
        }
        Text("Riskli dosyalar", style = MaterialTheme.typography.titleLarge)
        if (snapshot.riskyFiles.isEmpty()) {
            Text("Riskli dosya bulunmadı.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        snapshot.riskyFiles.forEach { file -> RiskyFileCard(file = file, onQuarantine = onQuarantine) }
        if (snapshot.quarantinedFiles.isNotEmpty()) {
            Text("Karantina", style = MaterialTheme.typography.titleLarge)
            snapshot.quarantinedFiles.forEach { file ->
                QuarantinedFileCard(file = file, onRestore = onRestoreQuarantine, onDelete = onDeleteFromQuarantine)
            }
        }
    }
}

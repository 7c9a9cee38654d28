/*
 * Renders the Tehditler tab as one vertically scrolling column. Each section reads a field of
 * AppUiState and hands every user action to a callback, so the screen changes no state of its own
 * except the whitelist text field. The URL and hash fields are hoisted: they show state.urlInput
 * and state.hashInput, and they only change when the caller feeds the new text back through
 * onUrlInputChange and onHashInputChange. Result cards appear once the caller has set
 * urlScanResult or apkScanResult. The finding, risky-file and quarantine cards appear only while a
 * snapshot exists, and the event log at the end shows at most thirty entries.
 */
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
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.drarizo.sara.security.model.RiskyFile
import com.drarizo.sara.security.model.UiSettings

/**
 * The Tehditler tab: URL and file pre-scans, local hash rules, the whitelist, the findings of the
 * last snapshot with their actions, the report export and the event log.
 */
@Composable
fun ThreatsScreen(
    modifier: Modifier,
    settings: UiSettings,
    state: AppUiState,
    onDeveloperTap: () -> Unit,
    onUninstall: (String) -> Unit,
    onWhitelistAdd: (String) -> Unit,
    onWhitelistRemove: (String) -> Unit,
    onQuarantine: (RiskyFile) -> Unit,
    onRestoreQuarantine: (String) -> Unit,
    onDeleteFromQuarantine: (String) -> Unit,
    onUrlInputChange: (String) -> Unit,
    onAnalyzeUrl: () -> Unit,
    onHashInputChange: (String) -> Unit,
    onAddLocalHash: () -> Unit,
    onRemoveLocalHash: (String) -> Unit,
    onPickApk: () -> Unit,
    onExportReport: () -> Unit,
) {
    // The typed package name stays local until it is added.
    var whitelistInput by rememberSaveable { mutableStateOf("") }
    // Reading the snapshot into a local lets the null check before the snapshot sections
    // smart-cast it to non-null.
    val snapshot = state.snapshot
    // Modifier order matters here. The gradient is drawn behind the full-size area, then the
    // content scrolls, and the padding is applied inside the scrolled content so it moves with it.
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
            title = AppTab.Tehditler.title,
            subtitle = "URL, dosya, hash kuralları ve olay günlüğü",
            onLogoTap = onDeveloperTap,
        )

        Text("URL analizi", style = MaterialTheme.typography.titleLarge)
        // The field shows state.urlInput rather than its own copy, so typed text only appears
        // after onUrlInputChange updates the state. If the callback ignores a change, the field
        // keeps its old text.
        OutlinedTextField(
            value = state.urlInput,
            onValueChange = onUrlInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Bağlantı") },
            singleLine = true,
        )
        Button(onClick = onAnalyzeUrl) { Text("URL analiz et") }
        // The card is shown only once a result exists. A blank URL prints as "-", each reason
        // becomes its own bullet line, and the accent turns to the error colour at 50 points or
        // more: 49 stays primary, 50 is error.
        state.urlScanResult?.let { result ->
            SimpleCard(
                title = "${result.verdict} • ${result.riskScore} puan",
                value = result.url.ifBlank { "-" } + "\n" + result.reasons.joinToString("\n") { "• $it" },
                accent = if (result.riskScore >= 50) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }

        Text("Dosya ön tarama", style = MaterialTheme.typography.titleLarge)
        Button(onClick = onPickApk) { Text("Dosya seç ve tara") }
        // File results use a lower cut-off than URLs: a score of 35 or more switches the accent to
        // the error colour.
        state.apkScanResult?.let { result ->
            SimpleCard(
                title = "${result.displayName} • ${result.verdict}",
                value = buildString {
                    appendLine("Uzantı: ${result.extension} • Puan: ${result.riskScore}")
                    result.reasons.forEach { appendLine("• $it") }
                    // The last line uses append rather than appendLine, so the card text has no
                    // trailing newline. A null hash is shown as a readable placeholder instead of
                    // "null".
                    append("SHA-256: ${result.sha256 ?: "okunamadı"}")
                },
                accent = if (result.riskScore >= 35) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }

        Text("Yerel hash kuralları", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = state.hashInput,
            onValueChange = onHashInputChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("SHA-256") },
            singleLine = true,
        )
        Button(onClick = onAddLocalHash) { Text("Hash ekle") }
        // One card is drawn per stored hash, in the list's order, and its remove button hands back
        // that exact string.
        state.localHashes.forEach { hash ->
            ItemCard(accent = MaterialTheme.colorScheme.secondary) {
                Text(hash, style = MaterialTheme.typography.bodyMedium)
                OutlinedButton(onClick = { onRemoveLocalHash(hash) }) { Text("Hash kaldır") }
            }
        }

        Text("Whitelist", style = MaterialTheme.typography.titleLarge)
        OutlinedTextField(
            value = whitelistInput,
            onValueChange = { whitelistInput = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Paket adı") },
            singleLine = true,
        )
        // The typed text goes to the callback as it is, without trimming or checks. The field is
        // then cleared, whatever the callback did with it.
        Button(onClick = {
            onWhitelistAdd(whitelistInput)
            whitelistInput = ""
        }) { Text("Whitelist'e ekle") }
        state.whitelistPackages.forEach { packageName ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) gives the name all the width the button leaves, which keeps the
                // button at the row's end. The top padding lowers the text toward the button's
                // text line.
                Text(packageName, modifier = Modifier.weight(1f).padding(top = 10.dp))
                OutlinedButton(onClick = { onWhitelistRemove(packageName) }) { Text("Çıkar") }
            }
        }

        // Findings, risky files and quarantined files all come from the last snapshot, so none of
        // these sections appear before one exists.
        if (snapshot != null) {
            Text("Riskli uygulamalar", style = MaterialTheme.typography.titleLarge)
            // A finding's whitelist action reuses onWhitelistAdd, the same path the manual
            // whitelist field uses.
            snapshot.findings.forEach { finding ->
                FindingCard(finding = finding, onUninstall = onUninstall, onWhitelist = onWhitelistAdd)
            }
            snapshot.riskyFiles.forEach { file -> RiskyFileCard(file = file, onQuarantine = onQuarantine) }
            snapshot.quarantinedFiles.forEach { file ->
                QuarantinedFileCard(file = file, onRestore = onRestoreQuarantine, onDelete = onDeleteFromQuarantine)
            }
        }

        Text("Rapor", style = MaterialTheme.typography.titleLarge)
        Button(onClick = onExportReport) { Text("Raporu dışa aktar") }
        // This line appears only after the caller has stored a report path.
        state.lastReportPath?.let { path ->
            Text("Son rapor: $path", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Text("Olay günlüğü", style = MaterialTheme.typography.titleLarge)
        // The placeholder is shown only for an empty log; otherwise the loop below renders the
        // entries.
        if (state.eventLogs.isEmpty()) {
            Text("Henüz olay yok.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // take(30) shows the first thirty entries in the list's own order. Longer logs are cut off
        // there, and a shorter list is shown whole.
        state.eventLogs.take(30).forEach { entry ->
            ItemCard(accent = levelColor(entry.level)) {
                // The entry's level picks both the card accent and the title colour, so the two
                // always match.
                Text(entry.title, style = MaterialTheme.typography.titleSmall, color = levelColor(entry.level))
                Text(entry.detail)
                Text(entry.createdAt, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

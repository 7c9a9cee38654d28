/*
 * Writes a plain-text security report to a timestamped file in a "reports" folder, combining an
 * optional snapshot with the event logs, whitelist entries and local hash rules that the caller
 * supplies. The export method picks the folder, builds the whole text in memory, then writes it in
 * one call and returns the file.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.os.Environment
import com.drarizo.sara.security.model.EventLogEntry
import com.drarizo.sara.security.model.SecuritySnapshot
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ReportExporter(
    private val context: Context
) {
    fun export(
        snapshot: SecuritySnapshot?,
        logs: List<EventLogEntry>,
        whitelist: List<String>,
        localHashes: List<String>
    ): File {
        // getExternalFilesDir can return null, and then the report goes under the internal
        // filesDir instead; the result of mkdirs is ignored, so a folder that could not be created
        // only shows up as a failure in writeText.
        val outputDirectory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: context.filesDir, "reports").apply { mkdirs() }
        // The name is only precise to the second, so two exports in the same second get the same
        // name and the later one overwrites the earlier.
        val reportFile = File(outputDirectory, "sara-report-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.txt")
        val text = buildString {
            appendLine("Sara Guvenlik Raporu")
            appendLine("Olusturulma: ${Date()}")
            appendLine()
            appendLine("Genel Durum")
            // With a null snapshot every count prints as 0, and the findings and quarantine
            // sections are left as bare headings.
            appendLine("Guvenlik puani: ${snapshot?.securityScore ?: 0}")
            appendLine("Taranan uygulama: ${snapshot?.scannedApps ?: 0}")
            appendLine("Supheli uygulama: ${snapshot?.suspiciousApps ?: 0}")
            appendLine("Yuksek risk: ${snapshot?.highRiskApps ?: 0}")
            appendLine("Supheli dosya: ${snapshot?.fileScan?.suspiciousFiles ?: 0}")
            appendLine()
            appendLine("Uygulama Bulgulari")
            snapshot?.findings.orEmpty().forEach { finding ->
                appendLine("- ${finding.appName} (${finding.packageName})")
                appendLine("  Risk: ${finding.riskScore}")
                appendLine("  Nedenler: ${finding.reasons.joinToString(" | ")}")
            }
            appendLine()
            appendLine("Karantina")
            snapshot?.quarantinedFiles.orEmpty().forEach { file ->
                appendLine("- ${file.storedPath}")
                appendLine("  Kaynak: ${file.originalPath}")
                appendLine("  Sebep: ${file.reason}")
            }
            appendLine()
            appendLine("Whitelist")
            whitelist.forEach { appendLine("- $it") }
            appendLine()
            appendLine("Yerel Hash Kurallari")
            localHashes.forEach { appendLine("- $it") }
            appendLine()
            appendLine("Olay Gunlugu")
            logs.forEach { log ->
                appendLine("- [${log.createdAt}] ${log.title}: ${log.detail}")
            }
        }
        // writeText uses UTF-8, replaces any existing content, and lets IO exceptions reach the
        // caller.
        reportFile.writeText(text)
        return reportFile
    }
}

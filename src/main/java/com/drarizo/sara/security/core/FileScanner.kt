/*
 * Checks files for risk signals in two ways. scan walks app-private storage and the app's external
 * directories. With all-files access it also walks the shared Downloads and Documents folders. It
 * flags files by a hash match or by name patterns, and returns per-section counts plus the flagged
 * files. scanUri scores a single picked document by extension, hash and name keywords, then maps
 * the score to a verdict. Both paths load threat intel and local hashes at call time and compare
 * lowercase hex SHA-256 digests.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns

import com.drarizo.sara.security.model.ApkScanResult
import com.drarizo.sara.security.model.FileScanSummary
import com.drarizo.sara.security.model.FileSection
import com.drarizo.sara.security.model.RiskyFile

import java.io.File
import java.security.MessageDigest

class FileScanner(private val context: Context) {
    private val threatIntelStore = ThreatIntelStore(context)
    private val localHashStore = LocalHashStore(context)
    /**
     * These installer extensions are exempt from the blocked-extension checks in both paths, even
     * when the intel lists them.
     */
    private val installerExtensions = setOf("apk", "xapk", "apks")

    fun scan(): Pair<FileScanSummary, List<RiskyFile>> {
        val risky = mutableListOf<RiskyFile>()
        // Intel is loaded once and shared by every section of this scan.
        val threatIntel = threatIntelStore.loadIntel()

        val sections = mutableListOf<FileSection>()
        sections += scanSection(
            title = "Uygulama dosyalari",
            roots = listOfNotNull(context.filesDir, context.cacheDir),
            riskyFiles = risky,
            intel = threatIntel,
        )
        sections += scanSection(
            title = "Harici uygulama alani",
            roots = context.getExternalFilesDirs(null).filterNotNull(),
            riskyFiles = risky,
            intel = threatIntel,
        )

        // Without all-files access, the shared folders are skipped entirely.
        if (Environment.isExternalStorageManager()) {
            sections += scanSection(
                title = "Paylasilan depolama",
                roots = listOf(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                ).filterNotNull(),
                riskyFiles = risky,
                intel = threatIntel,
            )
        }

        // Dropped sections found no files, so they add zero to both totals.
        val activeSections = sections.filter { it.scannedFiles > 0 }
        val totalScanned = activeSections.sumOf { it.scannedFiles }
        val totalRisky = activeSections.sumOf { it.suspiciousFiles }

        // distinctBy keeps the first entry for each path. A file reached from two roots is listed
        // once, although each section still counted it.
        return FileScanSummary(
            scannedFiles = totalScanned,
            suspiciousFiles = totalRisky,
            sections = activeSections,
        ) to risky.distinctBy { it.path }
    }

    fun scanUri(uri: Uri): ApkScanResult {
        // The provider's display name is preferred. If there is no row or the value is null, the
        // last path segment is used, then a fixed label.
        val displayName = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: "Secilen dosya"

        // A name without a dot gives an empty extension, which is reported below as a placeholder.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        val threatIntel = threatIntelStore.loadIntel()
        val localHashes = localHashStore.list().toSet()
        val reasons = mutableListOf<String>()
        val hash = sha256(uri)
        var score = 0

        if (extension in threatIntel.blockedExtensions && extension !in installerExtensions) {
            reasons += "Engellenen uzanti listesinde yer aliyor"
            score += 18
        }
        // A null hash, from an unreadable stream, simply skips this check.
        if (!hash.isNullOrBlank() && (hash in threatIntel.riskyHashes || hash in localHashes)) {
            reasons += "Imza veritabaninda eslesen hash bulundu"
            score += 60
        }
        if (displayName.lowercase().contains("payload") || displayName.lowercase().contains("dropper") || displayName.lowercase().contains("overlay") || displayName.lowercase().contains("banker")) {
            reasons += "Dosya adi tehdit anahtar kelimeleri iceriyor"
            score += 24
        }

        // Scores add up to at most 102. A hash match alone gives 60, which is Supheli. Hash plus
        // keyword gives 84, which is Yuksek Risk. Extension plus keyword gives 42, which is
        // Supheli. Extension alone gives 18, which stays Dusuk Risk.
        val verdict = when {
            score >= 80 -> "Yuksek Risk"
            score >= 35 -> "Supheli"
            else -> "Dusuk Risk"
        }

        return ApkScanResult(
            displayName = displayName,
            extension = extension.ifBlank { "bilinmiyor" },
            riskScore = score,
            verdict = verdict,
            reasons = reasons.ifEmpty { listOf("Belirgin risk sinyali bulunmadi.") },
            sha256 = hash,
        )
    }

    private fun scanSection(
        title: String,
        roots: List<File>,
        riskyFiles: MutableList<RiskyFile>,
        intel: ThreatIntelData,
    ): FileSection {
        // These counters and highlights cover all roots of this one section.
        var scanned = 0
        var risky = 0
        val highlights = mutableListOf<String>()

        roots.forEach { root ->
            if (!root.exists()) return@forEach
            // Each root is walked two levels deep, and at most 80 files are counted per root. The
            // quarantine folder inside filesDir is left out.
            root.walkTopDown()
                .onEnter { it != File(context.filesDir, "quarantine") }
                .maxDepth(2)
                .filter { it.isFile }
                .take(80)
                .forEach { file ->
                    scanned += 1
                    val reason = suspiciousReason(file, intel)
                    if (reason != null) {
                        risky += 1
                        // Only the first four flagged names per section become highlights, but
                        // counts and riskyFiles include every flagged file.
                        if (highlights.size < 4) highlights += file.name
                        // riskyFiles is the caller's list, shared across sections and appended in
                        // place.
                        riskyFiles += RiskyFile(
                            path = file.absolutePath,
                            name = file.name,
                            section = title,
                            reason = reason,
                        )
                    }
                }
        }

        return FileSection(
            title = title,
            scannedFiles = scanned,
            suspiciousFiles = risky,
            highlights = highlights,
        )
    }

    private fun suspiciousReason(file: File, intel: ThreatIntelData): String? {
        val lowerName = file.name.lowercase()
        val suspiciousExtensions = intel.blockedExtensions
        val extension = file.extension.lowercase()
        // The local hash list is reread for every file examined.
        val localHashes = localHashStore.list().toSet()

        // Without a hash match, the name-based checks below still apply.
        if (extension in suspiciousExtensions && extension !in installerExtensions && file.length() in 1..8_388_608) {
            // Only files of 1 to 8_388_608 bytes (8 × 1024 × 1024) are hashed. Empty or larger
            // blocked files go straight to the name checks.
            val hash = sha256(file)
            if (hash != null && (hash in intel.riskyHashes || hash in localHashes)) {
                return "Imza veritabaninda eslesen zararli dosya hash'i bulundu"
            }
        }

        // The first matching rule wins, so "payload.so" is reported as a payload name. The su rule
        // matches "su" or "su.x", but not "su.tar.gz", whose base is "su.tar".
        return when {
            lowerName.contains("magisk") -> "Magisk ile iliskili isim iceriyor"
            lowerName.contains("payload") -> "Payload adi iceriyor"
            lowerName.endsWith(".dex") -> "Calistirilabilir dex dosyasi"
            lowerName.endsWith(".so") -> "Yerel kutuphane dosyasi"
            lowerName == "su" || lowerName.substringBeforeLast('.') == "su" -> "Kok erisimle iliskili ad iceriyor"
            else -> null
        }
    }

    private fun sha256(file: File): String? {
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                // The loop ends on -1 at end of stream and also on 0. Each digest byte becomes two
                // hex digits, giving 64 characters.
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            }
            digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }.getOrNull()
    }

    private fun sha256(uri: Uri): String? {
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256")
            // When the resolver returns no stream, the non-local return makes this function return
            // null. Any thrown exception becomes null through getOrNull.
            context.contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    digest.update(buffer, 0, read)
                }
            } ?: return null
            digest.digest().joinToString(separator = "") { "%02x".format(it) }
        }.getOrNull()
    }
}

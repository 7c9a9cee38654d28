/*
 * Moves files that were flagged as risky into an app-private quarantine folder and can later put
 * them back or remove them. quarantine copies the file under a timestamped name and writes a
 * sibling ".meta" file: its first line is the original absolute path and its second is the reason.
 * restore and listQuarantinedFiles read that file. The storedPath in each returned QuarantinedFile
 * is the key that restore and delete expect.
 */
package com.drarizo.sara.security.core

import android.content.Context
import com.drarizo.sara.security.model.QuarantinedFile
import com.drarizo.sara.security.model.RiskyFile
import java.io.File
import java.text.DateFormat
import java.util.Date

class QuarantineManager(private val context: Context) {
    /**
     * The folder is created when the manager is constructed, so every later method assumes it
     * exists.
     */
    private val quarantineDir = File(context.filesDir, "quarantine").apply { mkdirs() }

    fun quarantine(file: RiskyFile): QuarantinedFile? {
        val source = File(file.path)
        if (!source.exists() || !source.canRead()) return null

        // The millisecond prefix keeps files that share a name from replacing each other's copies.
        val safeName = "${System.currentTimeMillis()}_${source.name}"
        val target = File(quarantineDir, safeName)
        val metadata = File("${target.absolutePath}.meta")

        return runCatching {
            source.copyTo(target, overwrite = true)
            // A read-only original is left in place, so quarantine then only holds a copy.
            if (source.canWrite()) source.delete()
            metadata.writeText("${source.absolutePath}\n${file.reason}")
            QuarantinedFile(
                originalPath = source.absolutePath,
                storedPath = target.absolutePath,
                reason = file.reason,
                quarantinedAt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date())
            )
        }.getOrNull()
    }

    fun restore(storedPath: String): Boolean {
        val stored = File(storedPath)
        val metadata = File("$storedPath.meta")
        if (!stored.exists() || !metadata.exists()) return false

        // Only the first line is needed, because restoring does not use the reason.
        val originalPath = metadata.readLines().firstOrNull() ?: return false
        val target = File(originalPath)
        target.parentFile?.mkdirs()

        // This returns true whenever nothing throws; a false result from either delete call does
        // not change it.
        return runCatching {
            stored.copyTo(target, overwrite = true)
            stored.delete()
            metadata.delete()
        }.isSuccess
    }

    fun delete(storedPath: String): Boolean {
        val stored = File(storedPath)
        val metadata = File("$storedPath.meta")

        // This also returns true when neither file existed.
        return runCatching {
            if (stored.exists()) stored.delete()
            if (metadata.exists()) metadata.delete()
        }.isSuccess
    }

    fun listQuarantinedFiles(): List<QuarantinedFile> {
        // Files are listed newest first by the stored copy's modification time, which also
        // supplies the displayed date.
        return quarantineDir.listFiles().orEmpty()
            .filter { it.isFile && !it.name.endsWith(".meta") }
            .sortedByDescending { it.lastModified() }
            .map { stored ->
                val metadata = File("${stored.absolutePath}.meta")
                // A missing ".meta" file falls back to placeholder text for the path and the
                // reason.
                val lines = if (metadata.exists()) metadata.readLines() else emptyList()
                QuarantinedFile(
                    originalPath = lines.getOrNull(0) ?: "Bilinmiyor",
                    storedPath = stored.absolutePath,
                    reason = lines.getOrNull(1) ?: "Karantinaya alındı",
                    quarantinedAt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                        .format(Date(stored.lastModified()))
                )
            }
    }
}

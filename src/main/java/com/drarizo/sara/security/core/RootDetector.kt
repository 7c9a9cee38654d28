/*
 * Collects root indicators from build tags, known file paths, known manager packages, installed
 * apps matching manager keywords, getprop values and shell "which" lookups. Each check adds a
 * readable message to one shared list, and detect reports root when that list is non-empty,
 * returning the messages with duplicates removed. Probes that throw are caught by runCatching and
 * add no indicator.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.drarizo.sara.security.model.RootState
import java.io.File
import java.util.Locale

class RootDetector(
    private val context: Context
) {
    fun detect(): RootState {
        val indicators = mutableListOf<String>()
        // Build.TAGS can be null, and comparing with == true treats null as no match.
        if (Build.TAGS?.contains("test-keys") == true) {
            indicators += "Build etiketi test-keys iceriyor"
        }
        knownRootPaths()
            .filter { path -> File(path).exists() }
            .forEach { path -> indicators += "Kok izi bulundu: $path" }
        knownManagerPackages()
            .filter(::packageExists)
            .forEach { packageName -> indicators += "Root yoneticisi paketi bulundu: $packageName" }
        // A package already reported by knownManagerPackages can be reported again here with a
        // different message, so distinct does not merge the two entries.
        findSuspiciousManagerApps().forEach(indicators::add)
        readSystemProperty("ro.debuggable")?.let { value ->
            if (value == "1") {
                indicators += "ro.debuggable=1"
            }
        }
        readSystemProperty("ro.secure")?.let { value ->
            if (value == "0") {
                indicators += "ro.secure=0"
            }
        }
        if (commandExists("su")) {
            indicators += "su komutu erisilebilir"
        }
        if (commandExists("magisk")) {
            indicators += "magisk komutu erisilebilir"
        }
        if (commandExists("magisk32")) {
            indicators += "magisk32 komutu erisilebilir"
        }
        if (commandExists("magisk64")) {
            indicators += "magisk64 komutu erisilebilir"
        }
        // The flag is read from the raw list, which is empty exactly when the deduplicated list is
        // empty.
        return RootState(
            indicators.isNotEmpty(),
            indicators.distinct()
        )
    }

    private fun knownRootPaths(): List<String> = listOf(
        "/system/app/Superuser.apk",
        "/system/xbin/su",
        "/system/bin/su",
        "/sbin/su",
        "/vendor/bin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/system/bin/.ext/.su",
        "/system/usr/we-need-root/su-backup",
        "/sbin/.magisk",
        "/cache/.disable_magisk",
        "/dev/.magisk.unblock",
        "/data/adb/magisk",
        "/data/adb/modules",
        "/data/adb/ksu",
        "/data/adb/ksud",
        "/data/adb/ap",
        "/init.magisk.rc",
        "/system/bin/magisk",
        "/system/xbin/magisk",
        "/debug_ramdisk/.magisk"
    )

    private fun knownManagerPackages(): List<String> = listOf(
        "com.topjohnwu.magisk",
        "io.github.huskydg.magisk",
        "io.github.vvb2060.magisk",
        "me.weishu.kernelsu",
        "com.rifsxd.ksunext",
        "me.bmax.apatch"
    )

    /**
     * getPackageInfo throws for a package that is not installed, so success means the package
     * exists and this app can see it.
     */
    private fun packageExists(packageName: String): Boolean = runCatching {
        context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
    }.isSuccess

    private fun findSuspiciousManagerApps(): List<String> {
        val packageManager = context.packageManager
        val packages = runCatching {
            packageManager.getInstalledApplications(PackageManager.ApplicationInfoFlags.of(0))
        }.getOrDefault(emptyList())
        // Matching is by substring on lowercased text, so "ksu" also matches any package id, label
        // or source path that merely contains those letters; apps with FLAG_SYSTEM are then
        // dropped even when they match.
        return packages.mapNotNull { info ->
            val packageId = info.packageName.lowercase(Locale.ROOT)
            val label = runCatching {
                packageManager.getApplicationLabel(info).toString().lowercase(Locale.ROOT)
            }.getOrDefault("")
            val sourceDir = info.sourceDir.orEmpty().lowercase(Locale.ROOT)
            val matches = ROOT_MANAGER_KEYWORDS.any { keyword ->
                packageId.contains(keyword) || label.contains(keyword) || sourceDir.contains(keyword)
            }
            if (!matches) return@mapNotNull null
            val isSystemApp = info.flags and ApplicationInfo.FLAG_SYSTEM != 0
            if (isSystemApp) null else "Root yoneticisi benzeri uygulama bulundu: ${info.packageName}"
        }
    }

    /**
     * Returns the trimmed output of getprop, or null when the output is blank or the process
     * cannot start; readText blocks until the process closes its output.
     */
    private fun readSystemProperty(name: String): String? = runCatching {
        val process = Runtime.getRuntime().exec(arrayOf("getprop", name))
        // destroy() also closes the process's three pipes.
        try {
            process.inputStream.bufferedReader().use { it.readText() }.trim().ifBlank { null }
        } finally {
            process.destroy()
        }
    }.getOrNull()

    private fun commandExists(command: String): Boolean = runCatching {
        // An exit code of 0 from which means the command is on the shell's PATH; any exception
        // counts as not found.
        val process = Runtime.getRuntime().exec(arrayOf("/system/bin/sh", "-c", "which $command"))
        try { process.waitFor() == 0 } finally { process.destroy() }
    }.getOrDefault(false)

    companion object {
        private val ROOT_MANAGER_KEYWORDS = listOf(
            "magisk",
            "kernelsu",
            "ksu",
            "apatch"
        )
    }
}

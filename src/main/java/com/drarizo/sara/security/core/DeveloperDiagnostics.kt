/*
 * DeveloperDiagnostics turns a DeveloperPreset into a multi-line text report, or runs a console
 * command typed by the user. Presets either read state from the inspector, stores and root manager
 * held as fields, or pass fixed commands to the same runCommand helper the console uses. User
 * input goes through normalizeShellCommand and then a character and prefix check before it reaches
 * runCommand. Every report is built with buildString and then trimmed, so it has no trailing
 * newline.
 */
package com.drarizo.sara.security.core

import android.content.Context
import com.drarizo.sara.settings.SaraSettingsStore

class DeveloperDiagnostics(
    private val context: Context
) {
    /**
     * Each collaborator is created once per DeveloperDiagnostics instance and shares its context,
     * except RootAccessManager, which takes none.
     */
    private val deviceActivityStore = DeviceActivityStore(context)
    private val deviceIntegrityInspector = DeviceIntegrityInspector(context)
    private val rootAccessManager = RootAccessManager()
    private val settingsStore = SaraSettingsStore(context)

    /**
     * The when is an expression over the enum, so any new DeveloperPreset value needs a branch
     * here before this compiles.
     */
    fun runPreset(preset: DeveloperPreset): String {
        return when (preset) {
            DeveloperPreset.SystemSummary -> buildSystemSummary()
            DeveloperPreset.AdbStatus -> buildAdbStatus()
            DeveloperPreset.PackageWatch -> buildPackageWatchStatus()
            DeveloperPreset.RootProbe -> buildRootProbe()
            DeveloperPreset.SecuritySurface -> buildSecuritySurface()
        }
    }

    /**
     * For example, "adb shell getprop ro.debuggable" normalizes to "getprop ro.debuggable" and
     * runs, while "getprop x; id" is refused because of the ';'.
     */
    fun runShell(command: String): String {
        val normalized = normalizeShellCommand(command)
        // Blank input returns a fixed message without starting a process.
        if (normalized.isBlank()) {
            return "Komut bos."
        }
        // The command runs through "sh -c", so chaining, piping, substitution and redirection are refused.
        if (normalized.any { it in SHELL_METACHARACTERS } || ALLOWED_PREFIXES.none(normalized::startsWith)) {
            return "Bu konsol yalnizca guvenli tanilama komutlarini kabul eder."
        }
        return runCommand(normalized)
    }

    private fun normalizeShellCommand(command: String): String {
        val trimmed = command.trim()
        // The prefix match ignores case but needs exactly one space after "shell"; any extra
        // spaces after it are removed by the second trim.
        return if (trimmed.startsWith("adb shell ", ignoreCase = true)) {
            trimmed.drop("adb shell ".length).trim()
        } else {
            trimmed
        }
    }

    private fun buildSystemSummary(): String {
        val integrity = deviceIntegrityInspector.inspect()
        val settings = settingsStore.load()
        return buildString {
            appendLine("Cihaz ozeti")
            appendLine("Gelistirici secenekleri: ${if (integrity.developerOptionsEnabled) "Acik" else "Kapali"}")
            appendLine("ADB: ${if (integrity.adbEnabled) "Acik" else "Kapali"}")
            // Wireless ADB state comes from a DeviceActivityStore companion function, not from the
            // integrity result.
            appendLine("Kablosuz ADB: ${if (DeviceActivityStore.isWirelessAdbEnabled(context)) "Acik" else "Kapali"}")
            appendLine("Ekran kilidi: ${if (integrity.deviceSecure) "Var" else "Eksik"}")
            appendLine("Tarama araligi: ${settings.scanFrequencyMinutes} dakika")
            appendLine("Tema: ${settings.themeProfile.title}")
        }.trim()
    }

    private fun buildAdbStatus(): String {
        return buildString {
            appendLine("ADB tanilama")
            // These fixed commands skip the runShell filter. Each line starts its own process, one
            // after another.
            appendLine("adb_enabled: ${runCommand("settings get global adb_enabled")}")
            appendLine("adb_wifi_enabled: ${runCommand("settings get global adb_wifi_enabled")}")
            appendLine("service.adb.tcp.port: ${runCommand("getprop service.adb.tcp.port")}")
            appendLine("ro.debuggable: ${runCommand("getprop ro.debuggable")}")
        }.trim()
    }

    private fun buildPackageWatchStatus(): String {
        val summary = deviceActivityStore.summary()
        return buildString {
            appendLine("Kurulum nobetcisi")
            appendLine(summary.installWatchStatus)
            // Values that may be null fall back to placeholder text instead of printing "null".
            appendLine("Son yeni paket: ${summary.lastNewPackage ?: "Yok"}")
            appendLine("Son gozlem: ${summary.lastObservedAt ?: "Bilinmiyor"}")
            appendLine("Tarayici oturumu: ${summary.browserSessions}")
            appendLine("E-posta bildirimi: ${summary.emailEvents}")
            appendLine("SMS olayi: ${summary.smsEvents}")
            appendLine("Cagri olayi: ${summary.incomingCalls}")
        }.trim()
    }

    private fun buildRootProbe(): String {
        val rootState = rootAccessManager.detectAvailability()
        return buildString {
            appendLine("Kok erisim denetimi")
            appendLine("Kaynak: ${rootState.source ?: "Bulunamadi"}")
            appendLine("Erisim mevcut: ${if (rootState.available) "Evet" else "Hayir"}")
            appendLine("Yetki verildi: ${if (rootState.granted) "Evet" else "Hayir"}")
            appendLine("Mesaj: ${rootState.message}")
        }.trim()
    }

    private fun buildSecuritySurface(): String {
        val summary = deviceActivityStore.summary()
        return buildString {
            appendLine("Guvenlik yuzeyi")
            appendLine("Erisilebilirlik: ${if (summary.accessibilityWatchEnabled) "Etkin" else "Kapali"}")
            appendLine("Bildirim dinleyici: ${if (summary.notificationAccessEnabled) "Etkin" else "Kapali"}")
            appendLine("Yerel gozlem: ${summary.localOnlyNotice}")
            appendLine("Son tarayici: ${summary.lastBrowserPackage ?: "Yok"}")
            appendLine("Son e-posta uygulamasi: ${summary.lastEmailPackage ?: "Yok"}")
        }.trim()
    }

    private fun runCommand(command: String): String {
        // Any exception thrown while starting the process or reading its output becomes a fixed
        // failure string, and the exit code is never checked.
        return runCatching {
            val process = ProcessBuilder("sh", "-c", command)
                .redirectErrorStream(true)
                .start()
            // Because stderr is merged into stdout, a failing command's error text is returned as
            // its output; readText blocks until the stream closes.
            val output = process.inputStream.bufferedReader().use { reader ->
                reader.readText().trim()
            }
            // A command that prints nothing yields placeholder text instead of an empty line.
            output.ifBlank { "Cikti yok" }
        }.getOrElse {
            "Komut okunamadi"
        }
    }

    companion object {
        /**
         * Matched with startsWith on the normalized command, so arguments may follow any of these
         * prefixes.
         */
        private val ALLOWED_PREFIXES = listOf(
            "getprop",
            "settings get",
            "pm list packages",
            "pm path",
            "dumpsys",
            "ls /system",
            "ls /vendor",
            "getenforce",
            "id",
            "ip addr"
        )

        /**
         * Newline and carriage return are listed so that a second command cannot follow on a new
         * line.
         */
        private const val SHELL_METACHARACTERS = ";&|`$<>\n\r"
    }
}

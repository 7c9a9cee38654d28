/*
 * Each preset runs against state seeded through the same stores the app uses, and its report is
 * checked line by line. runShell is fed shell metacharacters and disallowed commands, and each
 * must come back with one fixed refusal text.
 */
package com.drarizo.sara.security.core

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The developer console's work behind the password gate: each preset's report and the guarded
 * shell, through DeveloperDiagnostics as the console calls it.
 */
@RunWith(AndroidJUnit4::class)
class DeveloperDiagnosticsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so every use builds a new instance that reads current settings and store state.
     */
    private val diagnostics get() = DeveloperDiagnostics(context)

    @Test
    fun presetsReportTheDeviceAndTheAppState() {
        // ADB is turned on while wireless ADB is left off, so the summary shows one open and one
        // closed.
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        SaraSettingsStore(context).save(UiSettings(scanFrequencyMinutes = 10, themeProfile = ThemeProfile.Emerald))
        DeviceActivityStore(context).apply {
            updatePackageInventory(setOf("com.example.old"))
            // The first inventory is a baseline, so only com.example.fresh counts as the newest
            // package.
            updatePackageInventory(setOf("com.example.old", "com.example.fresh"))
        }
        mapOf(
            DeveloperPreset.SystemSummary to listOf("Cihaz ozeti", "ADB: Acik", "Kablosuz ADB: Kapali", "Tarama araligi: 10 dakika", "Tema: Zümrüt"),
            DeveloperPreset.PackageWatch to listOf("Kurulum nobetcisi", "Son yeni paket: com.example.fresh", "SMS olayi: 0"),
            DeveloperPreset.RootProbe to listOf("Kok erisim denetimi", "Erisim mevcut: Hayir", "Mesaj: Super kullanici araci bulunamadi."),
            DeveloperPreset.SecuritySurface to listOf("Guvenlik yuzeyi", "Erisilebilirlik: Kapali", "Son tarayici: Yok"),
        ).forEach { (preset, lines) -> assertTrue(preset.name, diagnostics.runPreset(preset).lines().containsAll(lines)) }
        // Each ADB line carries what its fixed command printed, even when the command is missing.
        val adb = diagnostics.runPreset(DeveloperPreset.AdbStatus).lines()
        // The AdbStatus report is a header followed by four "key: value" lines in a fixed order.
        assertEquals(listOf("ADB tanilama", "adb_enabled", "adb_wifi_enabled", "service.adb.tcp.port", "ro.debuggable"), adb.map { it.substringBefore(": ") })
        assertTrue(adb.drop(1).none { it.substringAfter(": ").isBlank() })
    }

    @Test
    fun shellRunsOnlyAllowedCommandsWithoutShellSyntax() {
        val refused = "Bu konsol yalnizca guvenli tanilama komutlarini kabul eder."
        // Input that is blank after trimming gets its own message rather than the refusal.
        assertEquals("Komut bos.", diagnostics.runShell("   "))
        // Separators, pipes, backticks, $( ), redirects, embedded newlines and unlisted commands
        // all get the same refusal.
        listOf("id; rm -rf /tmp/x", "id && reboot", "id | sh", "id `reboot`", "id \$(reboot)", "id > /tmp/x",
            "id\nreboot", "rm -rf /tmp/x", "reboot", "sh -c id").forEach {
            assertEquals(it, refused, diagnostics.runShell(it))
        }
        assertTrue(diagnostics.runShell("id").startsWith("uid="))
        // A leading "adb shell" prefix is stripped regardless of case, and surrounding whitespace
        // is trimmed.
        assertTrue(diagnostics.runShell("  adb shell id ").startsWith("uid="))
        assertTrue(diagnostics.runShell("ADB Shell id").startsWith("uid="))
        // After the prefix is stripped, the remaining command is still checked against the allowed
        // list.
        assertEquals(refused, diagnostics.runShell("adb shell reboot"))
    }
}

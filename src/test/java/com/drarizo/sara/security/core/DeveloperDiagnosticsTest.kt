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
    private val diagnostics get() = DeveloperDiagnostics(context)

    @Test
    fun presetsReportTheDeviceAndTheAppState() {
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        SaraSettingsStore(context).save(UiSettings(scanFrequencyMinutes = 10, themeProfile = ThemeProfile.Emerald))
        DeviceActivityStore(context).apply {
            updatePackageInventory(setOf("com.example.old"))
            updatePackageInventory(setOf("com.example.old", "com.example.fresh"))
        }
        val report = DeveloperPreset.entries.associateWith { diagnostics.runPreset(it) }

        assertEquals(
            listOf("Cihaz ozeti", "Gelistirici secenekleri: Kapali", "ADB: Acik", "Kablosuz ADB: Kapali",
                "Ekran kilidi: Eksik", "Tarama araligi: 10 dakika", "Tema: Zümrüt"),
            report.getValue(DeveloperPreset.SystemSummary).lines(),
        )
        val adb = report.getValue(DeveloperPreset.AdbStatus).lines()
        assertEquals("ADB tanilama", adb[0])
        assertEquals(listOf("adb_enabled", "adb_wifi_enabled", "service.adb.tcp.port", "ro.debuggable"),
            adb.drop(1).map { it.substringBefore(": ") })
        assertTrue(adb.drop(1).all { it.substringAfter(": ").isNotBlank() })
        val watch = report.getValue(DeveloperPreset.PackageWatch).lines()
        assertEquals(listOf("Kurulum nobetcisi", "Son algılanan yeni paket: com.example.fresh", "Son yeni paket: com.example.fresh"), watch.take(3))
        assertEquals(listOf("Tarayici oturumu: 0", "E-posta bildirimi: 0", "SMS olayi: 0", "Cagri olayi: 0"), watch.takeLast(4))
        assertEquals(
            listOf("Kok erisim denetimi", "Kaynak: Bulunamadi", "Erisim mevcut: Hayir", "Yetki verildi: Hayir",
                "Mesaj: Super kullanici araci bulunamadi."),
            report.getValue(DeveloperPreset.RootProbe).lines(),
        )
        val surface = report.getValue(DeveloperPreset.SecuritySurface).lines()
        assertEquals(listOf("Guvenlik yuzeyi", "Erisilebilirlik: Kapali", "Bildirim dinleyici: Kapali"), surface.take(3))
        assertEquals(listOf("Son tarayici: Yok", "Son e-posta uygulamasi: Yok"), surface.takeLast(2))
    }

    @Test
    fun shellRunsOnlyAllowedCommandsWithoutShellSyntax() {
        val refused = "Bu konsol yalnizca guvenli tanilama komutlarini kabul eder."
        assertEquals("Komut bos.", diagnostics.runShell("   "))
        listOf("id; rm -rf /tmp/x", "id && reboot", "id | sh", "id `reboot`", "id \$(reboot)", "id > /tmp/x",
            "id\nreboot", "rm -rf /tmp/x", "reboot", "sh -c id").forEach {
            assertEquals(it, refused, diagnostics.runShell(it))
        }
        assertTrue(diagnostics.runShell("id").startsWith("uid="))
        assertTrue(diagnostics.runShell("  adb shell id ").startsWith("uid="))
        assertTrue(diagnostics.runShell("ADB Shell id").startsWith("uid="))
        assertEquals(refused, diagnostics.runShell("adb shell reboot"))
    }
}

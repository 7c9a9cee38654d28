/*
 * Checks how SecurityOrchestrator.runFullScan turns app findings, risky files and device flags
 * into one security score, and that SecurityScanner.runQuickScan reports findings with its own
 * counters. Packages are installed through installTestPackage and files are written into app
 * storage, so both scans read real PackageManager and filesystem state under Robolectric. Each
 * expected score is a sum of per-item penalties, with caps per group, as the inline arithmetic
 * comments show.
 */
package com.drarizo.sara.security

import android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.installTestPackage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SecurityScoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun storage() {
        // Registers an external storage directory so the file scan has its external root to walk.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @Test
    fun eachFindingCostsByTierAndEachRiskyFileFourPoints() {
        installTestPackage("org.demo.booth", "Photo Booth", listOf(RECORD_AUDIO, CAMERA, SYSTEM_ALERT_WINDOW, READ_SMS))
        installTestPackage("org.demo.camera", "Photo Camera", listOf(RECORD_AUDIO, CAMERA, SYSTEM_ALERT_WINDOW))
        installTestPackage("org.demo.album", "Photo Album")
        // One file whose payload name makes it a risky file, costing four points.
        File(context.filesDir, "payload.bin").writeText("x")
        val snapshot = SecurityOrchestrator(context).runFullScan()
        assertEquals(listOf(70, 50, 20), snapshot.findings.map { it.riskScore })
        // 100 - (10 + 6 + 2) for the apps - 4 for the file - 8 for the missing screen lock.
        assertEquals(70, snapshot.securityScore)
        // Four apps are scanned for three installed test packages; the two at 50 or more count as
        // high risk.
        assertEquals(listOf(4, 3, 2), listOf(snapshot.scannedApps, snapshot.suspiciousApps, snapshot.highRiskApps))
        // A score of 70 does not trigger lockdown, while the 15 in the next test does.
        assertFalse(snapshot.requiresEmergencyLockdown)
    }

    @Test
    fun appAndFilePenaltiesAreCappedAndDeviceFlagsCostExtra() {
        (1..3).forEach { installTestPackage("org.demo.tool$it", "Tool $it", listOf(SYSTEM_ALERT_WINDOW, BIND_ACCESSIBILITY_SERVICE, RECEIVE_SMS)) }
        (1..6).forEach { File(context.filesDir, "lib$it.so").writeText("x") }
        // Developer options and ADB are each scored as a separate device flag.
        Settings.Global.putInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Each of the three tools scores in the same tier, and 3 × 16 = 48 is capped to 45. Six
        // .so files at 4 points each make 24, capped to 20.
        val snapshot = SecurityOrchestrator(context).runFullScan()
        // 100 - 45 (capped from 48) - 20 (capped from 24) - 8 - 5 - 7.
        assertEquals(15, snapshot.securityScore)
        assertTrue(snapshot.requiresEmergencyLockdown)
        // Without root, each risky app gets a fallback to an uninstall intent instead of automatic
        // removal.
        assertTrue(snapshot.automaticActions.containsAll(listOf("ADB açık.", "Geliştirici seçenekleri açık.", "Tool 1 için root yok, kaldırma intenti gerekli.")))
    }

    @Test
    fun quickScanReportsRiskyPackagesWithItsOwnCounts() {
        installTestPackage("org.demo.sideload", "Side Loader", listOf(REQUEST_INSTALL_PACKAGES, BIND_ACCESSIBILITY_SERVICE))
        installTestPackage("org.demo.unknown", "Unknown Source")
        // A store-installed app with no permissions yields no finding but is still counted as
        // scanned.
        installTestPackage("org.demo.store", "Store App", installer = "com.android.vending")
        // runQuickScan suspends, so the test blocks on it.
        val result = runBlocking { SecurityScanner(context).runQuickScan() }
        assertEquals(listOf("org.demo.sideload" to 80, "org.demo.unknown" to 20), result.findings.map { it.packageName to it.riskScore })
        // Only the 80-point finding reaches the high-risk count.
        assertEquals(listOf(4, 2, 1), listOf(result.scannedApps, result.suspiciousApps, result.highRiskApps))
        assertEquals(3, result.findings.first().reasons.size)
        assertFalse(result.rootState.isLikelyRooted)
    }
}

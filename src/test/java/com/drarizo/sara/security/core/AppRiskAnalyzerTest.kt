/*
 * Drives AppRiskAnalyzer rule by rule. Each test installs a package with chosen permissions,
 * installer and flags, then checks the score, the RiskLevel and the reason texts. A null result
 * means the package was skipped or matched no rule. The level thresholds are inclusive: 8 scores
 * Low, 20 Medium and 50 High. The same rules are also checked through the quick scan so both paths
 * stay in step.
 */
package com.drarizo.sara.security.core

import android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_BOOT_COMPLETED
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.SecurityScanner
import com.drarizo.sara.security.model.AppFinding
import com.drarizo.sara.security.model.RiskLevel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRiskAnalyzerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val analyzer by lazy { AppRiskAnalyzer(context) }
    /**
     * Permissions that would score if the package were not skipped, which is what makes the skip
     * cases meaningful.
     */
    private val risky = listOf(SYSTEM_ALERT_WINDOW, BIND_ACCESSIBILITY_SERVICE, RECEIVE_SMS)

    /**
     * The installer defaults to the Play Store, so no installer-source reason appears unless a
     * test passes null or another store.
     */
    private fun analyze(name: String, label: String, permissions: List<String> = emptyList(), installer: String? = STORE): AppFinding? {
        installTestPackage(name, label, permissions, installer)
        return analyzer.analyzePackage(name)
    }

    /**
     * Reasons are full sentences, so the checks look for a substring.
     */
    private fun AppFinding.has(text: String) = reasons.any { it.contains(text) }

    @Test
    fun ownPlatformWhitelistedAndSystemPackagesAreSkipped() {
        assertNull(analyzer.analyzePackage(context.packageName))
        // WhatsApp is skipped by package name, even with risky permissions and an unknown
        // installer.
        assertNull(analyze("com.whatsapp", "WhatsApp", risky, null))
        // The whitelist is persisted, and a new analyzer instance reads it.
        WhitelistStore(context).add("org.demo.trusted")
        assertNull(analyze("org.demo.trusted", "Trusted Tool", risky, null))
        // FLAG_SYSTEM marks the package as preinstalled, and such packages are skipped.
        installTestPackage("org.demo.preloaded", "Preloaded", risky, flags = ApplicationInfo.FLAG_SYSTEM)
        assertNull(analyzer.analyzePackage("org.demo.preloaded"))
        assertNull(analyze("org.demo.clean", "Clean Notes"))
        // The count includes skipped packages, so it covers at least the five installed here,
        // while the findings exclude all skipped ones.
        val (count, findings) = analyzer.analyzeInstalledApps()
        assertTrue(count >= 5)
        assertTrue(findings.none { it.packageName in setOf("com.whatsapp", "org.demo.trusted", "org.demo.preloaded", "org.demo.clean") })
    }

    @Test
    fun levelsFollowThe20And50ThresholdsAndTheInstallerSource() {
        val low = analyze("org.demo.gallery", "Photo Gallery", listOf(RECEIVE_BOOT_COMPLETED))!!
        assertEquals(8 to RiskLevel.Low, low.riskScore to low.level)
        val unknownSource = analyze("org.demo.album", "Photo Album", installer = null)!!
        // An unknown installer alone scores exactly 20, which already counts as Medium.
        assertEquals(20 to RiskLevel.Medium, unknownSource.riskScore to unknownSource.level)
        assertTrue(unknownSource.has("Kaynağı belirsiz"))
        val otherStore = analyze("org.demo.viewer", "Photo Viewer", installer = "org.other.store")!!
        assertEquals(8, otherStore.riskScore)
        assertTrue(otherStore.has("Resmi mağaza dışı"))
        val high = analyze("org.demo.camera", "Photo Camera", listOf(RECORD_AUDIO, CAMERA, SYSTEM_ALERT_WINDOW), null)!!
        assertEquals(50 to RiskLevel.High, high.riskScore to high.level)
    }

    @Test
    fun blacklistBrandSpoofAndCloneRules() {
        // This package name alone scores 120 and carries a blacklist reason.
        val blacklisted = analyze("com.mm.user", "Mail Box")!!
        assertEquals(120, blacklisted.riskScore)
        assertTrue(blacklisted.has("blacklist"))
        // "google" and "google play" both match, and the rule still counts once.
        val spoof = analyze("org.demo.updater", "Google Play Update")!!
        assertEquals(1, spoof.reasons.count { it.startsWith("Google adını") })
        // A genuine Google package using the Google name is not treated as a spoof.
        assertNull(analyze("com.google.android.apps.maps", "Google Maps"))
        // A package name containing "telegram" that is not the official package is flagged as a
        // clone.
        val clone = analyze("org.demo.telegram.plus", "Chat Plus")!!
        assertTrue(clone.has("klon"))
        assertNull(analyze("org.telegram.messenger", "Telegram"))
    }

    @Test
    fun aDeclaredAccessibilityServiceScoresInBothScansAndSuMustBeANamePart() {
        val info = installTestPackage("org.demo.reader", "Screen Reader", installer = STORE)
        // Declaring a service guarded by BIND_ACCESSIBILITY_SERVICE, then reinstalling the package
        // info, is what makes the app an accessibility service.
        info.services = arrayOf(ServiceInfo().apply {
            packageName = info.packageName
            name = "org.demo.reader.ReaderService"
            permission = BIND_ACCESSIBILITY_SERVICE
            applicationInfo = info.applicationInfo
        })
        shadowOf(context.packageManager).installPackage(info)
        assertEquals(35, analyzer.analyzePackage("org.demo.reader")!!.riskScore)
        // The quick scan gives the same 35, so both paths read declared services and not only
        // requested permissions.
        assertEquals(35, runBlocking { SecurityScanner(context).runQuickScan() }.findings.single { it.packageName == "org.demo.reader" }.riskScore)
        // "consumer" and "results" contain "su" but not as a dot-separated name part, so no
        // finding.
        assertNull(analyze("org.consumer.results", "Results Board"))
        assertTrue(analyze("org.demo.su", "Shell Tool")!!.has("Kök erişime"))
    }

    @Test
    fun ratNamingReplacesTheClusterBonusesAndOnlyOneBranchApplies() {
        val cluster = listOf(BIND_ACCESSIBILITY_SERVICE, SYSTEM_ALERT_WINDOW, RECORD_AUDIO)
        // A remote-desk name turns the same permission cluster into the RAT reason, and the
        // generic cluster reason is then left out.
        val rat = analyze("org.demo.remotedesk", "Remote Desk", cluster)!!
        assertTrue(rat.has("RAT benzeri"))
        assertTrue(!rat.has("veri toplama birleşimi"))
        val plain = analyze("org.demo.notes", "Daily Notes", cluster)!!
        assertTrue(plain.has("veri toplama birleşimi") && !plain.has("RAT benzeri"))
        // Boot, battery-optimisation and overlay together trigger the persistence reason instead
        // of the data-collection cluster.
        val sideDoor = analyze("org.demo.weather", "Weather Now", listOf(RECEIVE_BOOT_COMPLETED, REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, SYSTEM_ALERT_WINDOW))!!
        assertTrue(sideDoor.has("Açılış kalıcılığı") && !sideDoor.has("veri toplama birleşimi"))
    }

    @Test
    fun onlyTheFirstEightReasonsAreKeptWhileEveryRuleScores() {
        val permissions = listOf(
            REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, BIND_ACCESSIBILITY_SERVICE, RECEIVE_BOOT_COMPLETED,
            READ_SMS, READ_CALL_LOG, RECORD_AUDIO, CAMERA, READ_CONTACTS, READ_PHONE_STATE,
        )
        // The installer is null, yet the unknown-source reason is missing because only the first
        // eight reasons are kept, starting with the install-packages rule.
        val finding = analyze("org.demo.flashlight", "Torch Light", permissions, null)!!
        assertEquals(8, finding.reasons.size)
        assertEquals("Başka uygulamaları yükleme yetkisi istiyor", finding.reasons.first())
        assertTrue(!finding.has("Kaynağı belirsiz"))
        // Every rule still adds to the score even when its reason was cut.
        assertTrue(finding.riskScore > 250)
    }

    companion object {
        private const val STORE = "com.android.vending"
    }
}

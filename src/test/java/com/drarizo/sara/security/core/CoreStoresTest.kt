/*
 * Round-trips each persistent store in the security core through new instances. The stores covered
 * are settings, shield and developer passwords, the event log, the whitelist and local hashes,
 * threat intel, quarantine, report export and root access. Several tests write damaged values
 * straight into SharedPreferences or intel files to reach the fallback paths on load. Each store
 * is read back through a fresh instance, so the tests check what was persisted rather than
 * in-memory state.
 */
package com.drarizo.sara.security.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.security.model.RiskLevel
import com.drarizo.sara.security.model.RiskyFile
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CoreStoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun settingsRoundTripWithClampedFrequencyAndFallbacks() {
        val store = SaraSettingsStore(context)
        store.save(UiSettings(darkTheme = true, scanFrequencyMinutes = 45, themeProfile = ThemeProfile.Emerald, threatFeedUrl = "http://127.0.0.1/feed"))
        // A stored frequency of 45 comes back as 30, and a stored 0 comes back as 1 below.
        assertEquals(UiSettings(darkTheme = true, scanFrequencyMinutes = 30, themeProfile = ThemeProfile.Emerald, threatFeedUrl = "http://127.0.0.1/feed"), store.load())
        store.save(UiSettings(scanFrequencyMinutes = 0, logoResourceName = "ASR"))
        // An unknown theme name written directly under "theme_profile" loads as Corporate, and the
        // unknown logo name "ASR" loads as "logo".
        context.getSharedPreferences("sara_settings", Context.MODE_PRIVATE).edit().putString("theme_profile", "Neon").apply()
        assertEquals(Triple(1, "logo", ThemeProfile.Corporate), store.load().let { Triple(it.scanFrequencyMinutes, it.logoResourceName, it.themeProfile) })
    }

    @Test
    fun shieldPasswordIsSetOnceChangedOnlyWithTheCurrentOneAndTheDeveloperGateHolds() {
        val store = SaraSettingsStore(context)
        // No password is set yet, so verification fails.
        assertFalse(store.verifyShieldPassword("1234"))
        // "123" is too short, and a four-digit password is accepted.
        assertFalse(store.setInitialShieldPassword("123"))
        assertTrue(store.setInitialShieldPassword("1234"))
        assertTrue(store.load().inputShieldPasswordConfigured)
        // The initial password can only be set once; later changes need the current password and a
        // new one of valid length.
        assertFalse(store.setInitialShieldPassword("5678"))
        assertFalse(store.updateShieldPassword("0000", "5678"))
        assertFalse(store.updateShieldPassword("1234", "567"))
        assertTrue(store.updateShieldPassword("1234", "5678"))
        assertTrue(store.verifyShieldPassword("5678") && !store.verifyShieldPassword("1234"))
        // Saving plain UiSettings leaves the stored shield password untouched.
        store.save(UiSettings())
        assertTrue(store.verifyShieldPassword("5678"))
        // The shield password does not open the developer gate, and neither does an empty string.
        assertFalse(store.verifyDeveloperPassword("5678") || store.verifyDeveloperPassword(""))
    }

    @Test
    fun eventLogKeepsTheNewest80AndDropsAnUnreadableLog() {
        val log = EventLogStore(context)
        (1..81).forEach { log.add("Olay $it", "ayrıntı", RiskLevel.Medium) }
        val entries = log.list()
        assertEquals(80, entries.size)
        // The log is newest first, so the 81st entry leads and the first one was dropped.
        assertEquals("Olay 81" to "Olay 2", entries.first().title to entries.last().title)
        // A log whose JSON has the wrong field type reads as an empty list instead of failing.
        context.getSharedPreferences("sara_event_log", Context.MODE_PRIVATE).edit().putString("entries", "[{\"title\":1}]").apply()
        assertEquals(emptyList<Any>(), log.list())
    }

    @Test
    fun whitelistAndLocalHashesAreSortedSetsThatSurviveANewInstance() {
        // The duplicate add collapses and removing a missing entry does nothing; lists come back
        // sorted from a new instance.
        WhitelistStore(context).apply { add("b.app"); add("a.app"); add("a.app"); remove("missing") }
        LocalHashStore(context).apply { add("ff"); add("00"); remove("ff") }
        assertEquals(listOf("a.app", "b.app"), WhitelistStore(context).list())
        assertTrue(WhitelistStore(context).isWhitelisted("b.app"))
        assertEquals(listOf("00"), LocalHashStore(context).list())
    }

    @Test
    fun threatIntelSeedsFromTheBuiltInFeedAndParsesWithDefaults() {
        val store = ThreatIntelStore(context)
        val summary = store.summary()
        // The built-in feed seeds five URL rules and seven package rules but no hash signatures,
        // and there is no sync time yet.
        assertEquals(listOf(0, 5, 7), listOf(summary.signaturesCount, summary.urlRuleCount, summary.packageRuleCount))
        assertEquals("Dahili tehdit verisi" to null, summary.source to summary.lastSyncAt)
        // A file at intel/threat_intel.json replaces the seed; missing fields take defaults,
        // hashes are lowercased and blank ones dropped.
        File(context.filesDir, "intel/threat_intel.json").writeText("""{"riskyHashes":["ABC", " "],"blockedExtensions":["exe"]}""")
        val intel = store.loadIntel()
        assertEquals(listOf("seed-1", "Bilinmiyor"), listOf(intel.version, intel.updatedAt))
        assertEquals(listOf("abc") to listOf("exe"), intel.riskyHashes to intel.blockedExtensions)
        assertTrue(intel.riskyPackageKeywords.isEmpty() && intel.riskyDomainKeywords.isEmpty())
    }

    @Test
    fun quarantineMovesRestoresAndDeletesWithItsMetadata() {
        val manager = QuarantineManager(context)
        val original = File(context.cacheDir, "sub/payload.dex").apply { parentFile?.mkdirs(); writeText("dex") }
        // Quarantine moves the file away, and a ".meta" sidecar beside the stored copy keeps its
        // original path and reason.
        val stored = manager.quarantine(RiskyFile(original.path, original.name, "Uygulama dosyalari", "Payload adi iceriyor"))!!
        assertFalse(original.exists())
        assertEquals(listOf(original.absolutePath to "Payload adi iceriyor"), manager.listQuarantinedFiles().map { it.originalPath to it.reason })
        // A restore puts the content back and removes both the stored copy and its sidecar, so a
        // second restore returns false.
        assertTrue(manager.restore(stored.storedPath))
        assertEquals("dex", original.readText())
        assertFalse(File(stored.storedPath).exists() || File(stored.storedPath + ".meta").exists())
        assertFalse(manager.restore(stored.storedPath))
        val again = manager.quarantine(RiskyFile(original.path, original.name, "", "r"))!!
        assertTrue(manager.delete(again.storedPath))
        assertTrue(manager.listQuarantinedFiles().isEmpty())
        // The original is gone after the delete, so quarantining it again returns null.
        assertNull(manager.quarantine(RiskyFile(original.path, original.name, "", "r")))
    }

    @Test
    fun aReportWithoutSnapshotStillListsEverySection() {
        EventLogStore(context).add("Olay", "ayrıntı")
        // With a null snapshot the score reads 0, but every section header is still written.
        val report = ReportExporter(context).export(null, EventLogStore(context).list(), listOf("a.app"), listOf("00ff")).readText()
        listOf("Guvenlik puani: 0", "Uygulama Bulgulari", "Karantina", "Whitelist\n- a.app", "Yerel Hash Kurallari\n- 00ff", "] Olay: ayrıntı")
            .forEach { assertTrue(it, report.contains(it)) }
    }

    @Test
    fun withoutSuRootAccessIsUnavailableAndEveryRootActionFallsBack() {
        val manager = RootAccessManager()
        val state = manager.requestRootAccess()
        // Under the test runtime no su binary exists, so root is neither available nor granted.
        assertEquals(Triple(false, false, "Super kullanici araci bulunamadi."), Triple(state.available, state.granted, state.message))
        val uninstall = manager.attemptAutoUninstall("com.example.bad")
        // A failed automatic uninstall asks the caller to fall back to an uninstall intent.
        assertTrue(!uninstall.success && !uninstall.rootGranted && uninstall.shouldFallbackToIntent)
        assertFalse(manager.uninstallPackage("com.example.bad"))
        assertFalse(manager.containHijackPackage(context, "com.example.bad").success)
    }
}

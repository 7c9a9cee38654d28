/*
 * Covers how DeviceActivityStore counts events and masks and trims what it shows. Stored signals
 * are encrypted, kept newest first and capped at 24. Inventories report only packages added since
 * the previous call. Several tests edit the "sara_device_activity" preferences directly, to
 * backdate a timestamp or damage a stored signal, and then check how the next read copes.
 */
package com.drarizo.sara.security.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DeviceActivityStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store by lazy { DeviceActivityStore(context) }
    private val preferences by lazy { context.getSharedPreferences("sara_device_activity", Context.MODE_PRIVATE) }

    @Test
    fun addressesAreMaskedAndPreviewsCollapsedAndCut() {
        // Newlines and runs of spaces in the preview collapse to single spaces before it is cut to
        // 90 characters.
        store.recordSmsReceived("05551234567", "Merhaba\n\n   dünya " + "x".repeat(120))
        // A four-digit number is shown unmasked, while the eleven-digit sender above becomes
        // 05***67.
        store.recordIncomingCall("1234")
        // Newest first, so the call comes before the SMS.
        val (call, sms) = store.summary().recentThreatSignals
        assertEquals("Gelen çağrı algılandı • Numara: 1234", call.summary)
        assertTrue(sms.summary.startsWith("SMS geldi • Gönderen: 05***67 • Önizleme: Merhaba dünya xxx"))
        assertEquals("Önizleme: ".length + 90, sms.summary.substringAfter(" • Gönderen: 05***67 • ").length)
        // The suspicious value keeps the sender's last four digits.
        assertEquals("4567", sms.suspiciousValue)
        assertEquals(1 to 1, store.summary().smsEvents to store.summary().incomingCalls)
    }

    @Test
    fun browserEventsOfOnePackageWithin20SecondsAreOneSession() {
        store.recordBrowserSession("com.android.chrome")
        // A second event from the same package within 20 seconds does not open a new session.
        store.recordBrowserSession("com.android.chrome")
        assertEquals(1, store.summary().browserSessions)
        store.recordBrowserSession("org.mozilla.firefox")
        assertEquals(2, store.summary().browserSessions)
        // Backdating the last browser time by 21 seconds puts it outside the 20-second window, so
        // the same package counts again.
        preferences.edit().putLong("last_browser_at", System.currentTimeMillis() - 21_000).apply()
        store.recordBrowserSession("org.mozilla.firefox")
        assertEquals(3, store.summary().browserSessions)
    }

    @Test
    fun signalsAreEncryptedKeptNewestFirstCappedAt24AndDamagedOnesDropped() {
        (1..25).forEach { store.recordEmailNotification("com.google.android.gm", "İleti $it") }
        val signals = store.summary().recentThreatSignals
        assertEquals(24, signals.size)
        assertEquals("E-posta bildirimi alındı • Kaynak: com.google.android.gm • Önizleme: İleti 25", signals.first().summary)
        assertEquals("com.google.android.gm", signals.first().packageName)
        // E-mail signals carry no suspicious value.
        assertNull(signals.first().suspiciousValue)
        val raw = preferences.getString("recent_signals", "").orEmpty()
        // The stored signals contain neither the preview text nor the package name.
        assertFalse(raw.contains("İleti") || raw.contains("com.google"))
        // Signals are stored one per line; an undecryptable line is skipped and the others still
        // load.
        preferences.edit().putString("recent_signals", "bozuk-kayit\n" + raw.lines().first()).apply()
        assertEquals(listOf(signals.first()), store.summary().recentThreatSignals)
        // Damaged ciphertext decrypts to null rather than throwing.
        assertNull(LocalSignalCipher(context).decrypt(raw.lines().first().reversed()))
    }

    @Test
    fun thePhishingSourceAndTargetAreStoredEncrypted() {
        val signal = PhishingSignalAnalyzer(UrlRiskAnalyzer(context)).scanText("SMS", "http://paypa1.com/login")!!
        store.recordPhishingSignal("SMS", null, signal)
        val summary = store.summary()
        assertEquals(Triple(1, "SMS", "http://paypa1.com/login"), Triple(summary.phishingAlerts, summary.lastPhishingSource, summary.lastPhishingTarget))
        // The phishing target is read back in plain text but stored encrypted.
        assertFalse(preferences.getString("last_phishing_target", "")!!.contains("paypa1"))
    }

    @Test
    fun theFirstInventoryIsABaselineAndLaterOnesReportNewPackages() {
        // The first inventory only sets the baseline and reports nothing new.
        assertEquals(emptyList<String>(), store.updatePackageInventory(setOf("a.one", context.packageName)))
        // New packages come back sorted, and the last one is shown as the latest install.
        assertEquals(listOf("b.two", "c.three"), store.updatePackageInventory(setOf("a.one", "c.three", "b.two", context.packageName)))
        assertEquals("Son algılanan yeni paket: c.three", store.summary().installWatchStatus)
        // Noting an installer package overrides the install-watch status.
        store.noteInstallerPackage("com.android.packageinstaller")
        assertEquals("Paket yükleyici şu anda izleniyor", store.summary().installWatchStatus)
        // Packages that were removed are not reported.
        assertEquals(emptyList<String>(), store.updatePackageInventory(setOf("a.one")))
    }
}

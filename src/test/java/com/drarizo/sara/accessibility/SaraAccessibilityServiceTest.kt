/*
 * Drives the accessibility service directly. The service is created through Robolectric, connected
 * by calling its protected onServiceConnected, and then given hand-built events. Outcomes are read
 * back from the shadow context (started services and activities), the notification manager,
 * DeviceActivityStore and the service's shared preferences. Each test changes SaraSettingsStore
 * before sending events, because the service's reaction depends on the saved settings.
 */
package com.drarizo.sara.accessibility

import android.Manifest.permission as P
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.lock.ShieldLockActivity
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The accessibility watcher, connected as the system connects it and fed the events it would see. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaraAccessibilityServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val settings = SaraSettingsStore(context)
    private val service = Robolectric.buildService(SaraAccessibilityService::class.java).create().get().also {
        // onServiceConnected is protected, so it is invoked by reflection to leave the service in
        // the connected state the system would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
    }

    private fun event(packageName: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, className: String = "", text: String = "") =
        service.onAccessibilityEvent(AccessibilityEvent.obtain(type).also {
            it.packageName = packageName
            it.className = className
            it.text.add(text)
        })

    /**
     * Pops the next started activity, fails unless it is ShieldLockActivity, and returns its
     * package extra. It returns null when nothing was started.
     */
    private fun shielded() = shadowOf(context).nextStartedActivity?.also {
        assertEquals(ShieldLockActivity::class.java.name, it.component?.className)
    }?.getStringExtra("extra_package_name")

    @Test
    fun closingTheInstallerStartsOneScanAfterTheDelay() {
        event("com.google.android.packageinstaller")
        event("com.example.notes")
        // Leaving the installer for another app schedules a delayed scan. Nothing has started at
        // 1,300 ms, and the SCAN_NOW start appears by 1,400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_300))
        assertNull(shadowOf(context).nextStartedService)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val scan = shadowOf(context).nextStartedService
        assertEquals("com.drarizo.sara.background.ProtectionForegroundService", scan.component?.className)
        assertEquals("com.drarizo.sara.action.SCAN_NOW", scan.action)
        assertEquals("Paket yükleyici kapandı, doğrulama taraması başlatıldı", scan.getStringExtra("extra_trigger_reason"))

        // A second installer close in the same test starts no further scan, even after two more
        // seconds.
        event("com.android.packageinstaller")
        event("com.example.notes")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(context).nextStartedService)
    }

    @Test
    fun browserPhishingAlertsOncePerLinkAndAdSurfacesAreNoted() {
        // The same page text is sent twice, yet only one signal and one alert result. The alert is
        // read from notification id 2204.
        repeat(2) { event("com.android.chrome", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, text = "Hesabınız askıya alındı http://paypa1.com/login") }
        val signal = DeviceActivityStore(context).summary().recentThreatSignals.first()
        assertEquals(listOf("Tarayıcı", "com.android.chrome", "http://paypa1.com/login"), listOf(signal.source, signal.packageName, signal.suspiciousValue))
        val alert = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(2204)
        assertEquals("Bu bağlantı phishing olabilir", alert.extras.getCharSequence("android.title").toString())
        event("com.android.chrome", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED, text = "Giriş: http://faceb00k.com/login")
        // A different link counts again, which brings the total to two.
        assertEquals(2, DeviceActivityStore(context).summary().phishingAlerts)

        event("com.example.game", className = "com.google.android.gms.ads.AdActivity")
        val activity = context.getSharedPreferences("sara_device_activity", Context.MODE_PRIVATE)
        // An ad activity class is recorded under the last_installer_package key, with an
        // ad-display: prefix before the package name.
        assertEquals("ad-display:com.example.game", activity.getString("last_installer_package", null))
    }

    @Test
    fun fastSwitchToHighRiskAppOpensShieldWhenContainmentFails() {
        // Fener requests overlay, accessibility and SMS permissions and has no install source.
        // Baloncuk requests only the overlay permission and comes from the store.
        installTestPackage("com.evil.flashlight", "Fener", listOf(P.SYSTEM_ALERT_WINDOW, P.BIND_ACCESSIBILITY_SERVICE, P.RECEIVE_SMS))
        installTestPackage("com.example.bubbles", "Baloncuk", listOf(P.SYSTEM_ALERT_WINDOW), installer = "com.android.vending")
        // With the redirect shield off, the switch to Fener starts nothing. The default settings
        // saved next turn the shield back on.
        settings.save(UiSettings(redirectShieldEnabled = false))
        event("com.example.notes")
        event("com.evil.flashlight")
        settings.save(UiSettings())
        event("com.example.bubbles")
        // This real sleep puts time between the Baloncuk switch and the next Fener switch, and
        // that slower switch opens no shield.
        Thread.sleep(2_300)
        event("com.evil.flashlight")
        assertNull(shadowOf(context).nextStartedActivity)

        event("com.example.notes")
        event("com.evil.flashlight")
        // peek reads the intent without removing it, so shielded() below can still pop and check
        // it.
        val summary = shadowOf(context).peekNextStartedActivity().getStringExtra("extra_summary").orEmpty()
        assertEquals("com.evil.flashlight", shielded())
        assertTrue(summary, summary.startsWith("Beklenmeyen uygulama yönlendirmesi algılandı.\nEkran üstü katman çizebiliyor"))
    }

    @Test
    fun inputShieldOpensOnceForAnAppAtFiftyOrMore() {
        installTestPackage("com.example.cleaner", "Temizleyici", listOf(P.REQUEST_INSTALL_PACKAGES, P.REQUEST_DELETE_PACKAGES))
        installTestPackage("com.example.clock", "Saat", listOf(P.RECEIVE_BOOT_COMPLETED), installer = "com.android.vending")
        // The input shield is on, but a focus event opens nothing until a shield password is set.
        settings.save(UiSettings(inputShieldEnabled = true))
        event("com.example.cleaner", AccessibilityEvent.TYPE_VIEW_FOCUSED)
        assertNull(shadowOf(context).nextStartedActivity)

        settings.setInitialShieldPassword("2468")
        event("com.example.clock", AccessibilityEvent.TYPE_VIEW_FOCUSED)
        // Two focus events in the cleaner app open the shield only once; the check after it finds
        // no second start.
        repeat(2) { event("com.example.cleaner", AccessibilityEvent.TYPE_VIEW_FOCUSED) }
        assertEquals("com.example.cleaner", shielded())
        assertNull(shadowOf(context).nextStartedActivity)
    }
}

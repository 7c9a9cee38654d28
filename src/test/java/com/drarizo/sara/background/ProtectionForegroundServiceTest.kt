/*
 * Tests the scan service started with SCAN_NOW and the lock step of a full scan. Each test begins
 * with an external storage directory and the risky Fener package installed. scanNow creates and
 * starts the service with a trigger reason, then waits for it to stop itself. That way the
 * assertions see the finished scan: its foreground notification, event-log lines, the intervention
 * activity it started, and whether the device was locked.
 */
package com.drarizo.sara.background

import android.Manifest.permission as P
import android.app.Application
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.admin.SaraDeviceAdminReceiver
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.SecurityOrchestrator
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.lock.NoRootThreatInterventionActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/** SCAN_NOW starts of the scan service, and the emergency lock a scan applies through device admin. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProtectionForegroundServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        installTestPackage("com.evil.flashlight", "Fener", listOf(P.SYSTEM_ALERT_WINDOW, P.BIND_ACCESSIBILITY_SERVICE, P.RECEIVE_SMS))
    }

    private fun scanNow() = Robolectric.buildService(
        ProtectionForegroundService::class.java,
        Intent(ProtectionForegroundService.ACTION_SCAN_NOW).putExtra(ProtectionForegroundService.EXTRA_TRIGGER_REASON, "Yükleyici kapandı"),
    ).create().startCommand(0, 1).get().also { service ->
        val deadline = System.currentTimeMillis() + 20_000
        // Polls every 50 ms and drains the main looper so posted work runs, until the service has
        // stopped itself or 20 seconds pass. The service is returned either way, so callers check
        // isStoppedBySelf themselves.
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun scanNowScansInTheForegroundAndOpensTheIntervention() {
        // With intervention actions off, a scan starts no activity.
        SaraSettingsStore(context).save(UiSettings(interventionActionsEnabled = false))
        scanNow()
        assertNull(shadowOf(context).nextStartedActivity)

        SaraSettingsStore(context).save(UiSettings())
        val service = shadowOf(scanNow())
        assertTrue(service.isStoppedBySelf)
        assertEquals(2206, service.lastForegroundNotificationId)
        assertEquals("Sara koruması etkin", service.lastForegroundNotification.extras.getString("android.title"))
        // There are two lines because both scanNow calls above log the trigger reason as the
        // detail, including the run with interventions off.
        assertEquals(
            2,
            EventLogStore(context).list().count { it.title == "Doğrulama taraması" && it.detail == "Yükleyici kapandı" },
        )
        val intervention = shadowOf(context).nextStartedActivity
        assertEquals(NoRootThreatInterventionActivity::class.java.name, intervention.component?.className)
        assertEquals("Fener", intervention.getStringExtra(NoRootThreatInterventionActivity.EXTRA_APP_NAME))
        assertEquals("com.evil.flashlight", intervention.getStringExtra(NoRootThreatInterventionActivity.EXTRA_PACKAGE_NAME))
        val summary = intervention.getStringExtra(NoRootThreatInterventionActivity.EXTRA_SUMMARY).orEmpty()
        // The summary lists the package's reasons one per line, with the overlay reason first and
        // the accessibility reason second.
        assertTrue(summary, summary.startsWith("Ekran üstü katman çizebiliyor\nErişilebilirlik servisi"))
    }

    @Test
    fun emergencyLockNeedsTheActiveDeviceAdmin() {
        val keyguard = context.getSystemService(KeyguardManager::class.java)!!
        val lockLine = "Acil durumda ekran kilitlendi."
        // Without an active device admin, the scan neither reports the lock line nor locks the
        // keyguard.
        assertFalse(lockLine in SecurityOrchestrator(context).runFullScan().automaticActions)
        assertFalse(keyguard.isDeviceLocked)

        // Registering Sara's admin receiver as active is enough for the next full scan to lock the
        // device and report it.
        shadowOf(context.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(context, SaraDeviceAdminReceiver::class.java))
        assertTrue(lockLine in SecurityOrchestrator(context).runFullScan().automaticActions)
        assertTrue(keyguard.isDeviceLocked)
    }
}

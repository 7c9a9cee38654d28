/*
 * Drives MainActivity's Panel and Tehditler screens under Robolectric through a Compose rule,
 * finding controls by their visible text and checking both the screen and the stores the actions
 * write to. setUp installs a benign store-installed package, places one risky-looking file and one
 * plain file in filesDir, and advances the clock before the first interaction. Each test installs
 * the risky package when needed and runs a scan through the scan helper, which waits for
 * completion and closes the emergency dialog when one is expected. The test then acts on the
 * findings and afterwards reads EventLogStore, InterventionHoldStore, WhitelistStore or the
 * quarantine directory directly.
 */
package com.drarizo.sara.ui.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.MainActivity
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.InterventionHoldStore
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.ui.lock.NoRootInterventionActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

/**
 * The Panel jobs through MainActivity: scan, root access request, uninstall without root and the
 * intervention hold, whitelist from a finding, and quarantine / restore / delete (Panel and
 * Tehditler buttons).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PanelJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Package name shared by installRisky and by the checks on the hold, the whitelist and the
     * uninstall intent.
     */
    private val risky = "com.example.fener"

    @Before
    fun setUp() {
        ShadowEnvironment.addExternalDir("sdcard")
        installTestPackage("com.example.notes", "Notlar", installer = "com.android.vending")
        File(context.filesDir, "payload.dex").writeText("dex")
        File(context.filesDir, "notes.txt").writeText("plain")
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
    }

    /**
     * These three permissions make the app count as high risk and raise the emergency dialog after
     * a scan. The overlay permission also shows up as its own finding line.
     */
    private fun installRisky() = installTestPackage(
        risky,
        "Fener Pro",
        listOf(Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.BIND_ACCESSIBILITY_SERVICE, Manifest.permission.RECEIVE_SMS),
    )

    /**
     * Polls the semantics tree for a substring match for up to ten seconds and fails the test if
     * the text never appears.
     */
    private fun waitText(text: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first because the target may sit below the visible part of a scrolling list.
     * onNodeWithText requires exactly one exact match.
     */
    private fun click(text: String) {
        composeRule.onNodeWithText(text).performScrollTo().performClick()
    }

    /**
     * The emergency dialog must be closed before anything else is clicked, so callers state
     * whether this scan is expected to raise it.
     */
    private fun scan(lockdown: Boolean = false) {
        click("Tara")
        waitText("Tarama tamamlandı")
        if (lockdown) {
            waitText("Acil durum")
            composeRule.onNodeWithText("Anladım, kapat").performClick()
        }
        composeRule.waitForIdle()
    }

    private fun tab(name: String) {
        composeRule.onNodeWithContentDescription(name).performClick()
        composeRule.waitForIdle()
    }

    /**
     * Moving to STARTED and then back to RESUMED stands in for leaving the app and returning. The
     * hold checks below depend on that resume.
     */
    private fun resumeMain(state: Lifecycle.State = Lifecycle.State.RESUMED) {
        composeRule.activityRule.scenario.moveToState(state)
        composeRule.waitForIdle()
    }

    /**
     * Returns a boolean instead of asserting, so it can also be used with assertFalse.
     */
    private fun exists(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Tests read first() as the most recent event, so they depend on the list being newest first.
     */
    private fun logTitles() = EventLogStore(context).list().map { it.title }

    @Test
    fun scanListsRiskyAppAndFileAndRaisesLockdown() {
        installRisky()
        // A USB device is created without a constructor, named through its private field, and
        // registered with the shadow UsbManager so the scan reports an external peripheral.
        val usb = Shadow.newInstanceOf(UsbDevice::class.java)
        ReflectionHelpers.setField(usb, "mName", "/dev/bus/usb/001/002")
        shadowOf(context.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usb, true)
        click("Tara")
        // Checked right after the click, before any waiting, to catch the in-progress label.
        composeRule.onNodeWithText("Taranıyor…").assertExists()
        waitText("Acil durum")
        composeRule.onNodeWithText("Anladım, kapat").performClick()
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Acil durum").assertDoesNotExist()
        listOf(
            "/ 100 • Son tarama:", "Şüpheli uygulama: 1", "Yüksek risk: 1", "Fener Pro •", "• Ekran üstü katman çizebiliyor",
            "payload.dex", "Kök erişimi: Super kullanici araci bulunamadi.", "Ekran kilidi:", "Etkinlik", "imza,",
            "Harici çevre birimi algılandı: USB cihazı: /dev/bus/usb/001/002",
            "• Fener Pro için root yok, kaldırma intenti gerekli.", "Tarama tamamlandı. Güvenlik puanı:",
        ).forEach { assertTrue(it, exists(it)) }
        // The benign store-installed app and the plain text file must not be listed.
        assertFalse(exists("Notlar"))
        assertFalse(exists("notes.txt"))
        assertEquals("Tam tarama", logTitles().first())
    }

    @Test
    fun rootAccessRequestShowsUnavailable() {
        click("Kök erişimi iste")
        waitText("Mevcut değil • Super kullanici araci bulunamadi.")
        assertEquals("Kök erişim isteği", logTitles().first())
    }

    @Test
    fun uninstallWithoutRootHoldsPackageUntilItIsGone() {
        installRisky()
        scan(lockdown = true)
        click("Kaldır")
        waitText("Root yok: Fener Pro için sistem kaldırma ekranı açıldı.")
        // The shadow activity queues started intents, and each nextStartedActivity call takes one
        // off. The order of the reads below therefore matters.
        val main = shadowOf(composeRule.activity)
        val delete = main.nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:$risky", delete.dataString)
        // The hold is recorded as soon as the uninstaller opens, before the package is actually
        // gone.
        assertEquals(risky, InterventionHoldStore(context).current()?.packageName)

        // Back from the uninstaller with the app still there: the intervention screen opens again.
        resumeMain(Lifecycle.State.STARTED)
        resumeMain()
        // With the package still installed, returning to the Panel starts the intervention screen
        // again.
        val reopen = main.nextStartedActivity
        assertEquals(NoRootInterventionActivity::class.java.name, reopen.component?.className)
        resumeMain(Lifecycle.State.STARTED)
        // Built from the same intent the Panel started, to check that the screen keeps the package
        // extra and stays open while the app exists.
        val intervention = Robolectric.buildActivity(NoRootInterventionActivity::class.java, reopen).setup()
        assertEquals(risky, intervention.get().intent.getStringExtra(NoRootInterventionActivity.EXTRA_PACKAGE_NAME))
        assertFalse(intervention.get().isFinishing)

        // Removed through the system uninstaller: the Panel's next resume clears the hold and logs
        // the removal once.
        shadowOf(context.packageManager).deletePackage(risky)
        // After deletePackage, the next resume finds the package missing, clears the hold and
        // reports the removal.
        resumeMain()
        waitText("Fener Pro kaldırıldı.")
        assertNull(InterventionHoldStore(context).current())
        assertFalse(exists("Fener Pro •"))
        // A second pause and resume must not log the removal again or start another activity.
        resumeMain(Lifecycle.State.STARTED)
        resumeMain()
        assertEquals(1, logTitles().count { it == "Uygulama silindi" })
        assertNull(main.nextStartedActivity)
    }

    @Test
    fun whitelistedFindingLeavesPanelAndNextScan() {
        installRisky()
        scan(lockdown = true)
        // Whitelisting from the finding removes its row at once, without a new scan.
        click("Güvenli say")
        waitText("$risky whitelist'e eklendi.")
        assertFalse(exists("Fener Pro •"))
        assertTrue(WhitelistStore(context).isWhitelisted(risky))
        assertEquals("Whitelist", logTitles().first())
        // Called without the lockdown flag: once the package is whitelisted, the rescan must not
        // raise the emergency dialog, and the suspicious count drops to 0.
        scan()
        composeRule.onNodeWithText("Acil durum").assertDoesNotExist()
        assertTrue(exists("Şüpheli uygulama: 0"))
        assertFalse(exists("Fener Pro"))
        // The package name still appears on the Tehditler tab.
        tab("Tehditler")
        composeRule.onNodeWithText(risky).assertExists()
    }

    @Test
    fun quarantineRestoreAndDeleteFromPanelAndThreats() {
        // payload.dex is removed first so the first scan reports only libhook.so. That file is
        // deleted after the scan so the quarantine attempt fails.
        val payload = File(context.filesDir, "payload.dex").apply { delete() }
        val gone = File(context.filesDir, "libhook.so").apply { writeText("so") }
        val quarantine = File(context.filesDir, "quarantine")
        scan()
        gone.delete()
        click("Karantinaya al")
        waitText("libhook.so karantinaya alınamadı.")

        // Once written back and rescanned, payload.dex becomes the finding whose quarantine
        // succeeds, and the file leaves filesDir.
        payload.writeText("dex")
        scan()
        click("Karantinaya al")
        waitText("payload.dex karantinaya alındı.")
        assertFalse(payload.exists())
        // The quarantine directory is expected to hold two entries at this point.
        assertEquals(2, quarantine.listFiles()!!.size)
        composeRule.onNodeWithText("Karantinaya al").assertDoesNotExist()
        // The entry is still shown under its original absolute path even though the file has
        // moved.
        assertTrue(exists(payload.absolutePath))
        // The quarantined copy is not reported as a risky file by the next scan.
        scan()
        // No quarantine button appears after the rescan, so the quarantined copy is not picked up
        // as a new risky file.
        composeRule.onNodeWithText("Karantinaya al").assertDoesNotExist()
        assertTrue(exists(payload.absolutePath))

        tab("Tehditler")
        click("Geri yükle")
        waitText("payload.dex geri yüklendi.")
        assertTrue(payload.exists())
        // Restoring puts the file back at its original path and empties the directory.
        assertEquals(0, quarantine.listFiles()!!.size)

        tab("Panel")
        // The second round trip quarantines from Tehditler and then deletes permanently from the
        // Panel.
        scan()
        tab("Tehditler")
        click("Karantinaya al")
        waitText("payload.dex karantinaya alındı.")
        tab("Panel")
        click("Kalıcı sil")
        // The deletion message names the quarantined copy, whose name ends in _payload.dex rather
        // than matching the original name.
        waitText("_payload.dex silindi.")
        assertEquals(0, quarantine.listFiles()!!.size)
        assertFalse(exists(payload.absolutePath))
        // All four quarantine outcomes, including the earlier failure, must appear in the event
        // log.
        assertTrue(
            logTitles().containsAll(listOf("Karantina başarısız", "Karantina", "Karantinadan geri yüklendi", "Karantinadan silindi")),
        )
    }
}

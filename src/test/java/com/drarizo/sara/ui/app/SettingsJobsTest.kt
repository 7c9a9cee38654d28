/*
 * Opens MainActivity's Ayarlar tab before each test and drives its rows, switches and text fields
 * by their visible labels. It then checks what each action saved through SaraSettingsStore, which
 * intent or service it started, or what it drew on screen. Helpers cover the common moves: section
 * expands a settings group, tap scrolls to a label and clicks it, field and type find and fill
 * text fields by label, and status waits for a status message and dismisses it. Permission prompts
 * are answered by feeding a framework-shaped result back to the activity, and colours are checked
 * by drawing the content view into a bitmap. The fixed screen qualifiers keep the pixel sample
 * points inside the drawn area.
 */
package com.drarizo.sara.ui.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.MainActivity
import com.drarizo.sara.background.ProtectionForegroundService
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.DeviceControlManager
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.ThreatIntelStore
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.model.ThemeProfile
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import com.drarizo.sara.ui.lock.ShieldLockActivity
import com.drarizo.sara.ui.theme.SaraAuroraBlue
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Each Ayarlar job through MainActivity's real rows and fields, and what it leaves behind. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SettingsJobsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Advances the Compose clock two seconds before the first click, then opens the Ayarlar tab.
     */
    @Before
    fun openSettings() {
        ShadowEnvironment.addExternalDir("sdcard")
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.onNodeWithContentDescription("Ayarlar").performClick()
        composeRule.waitForIdle()
    }

    @Test
    fun appearanceIsSavedAppliedAtOnceAndKeptOnRelaunch() {
        // The name is longer than 28 characters, so both the greeting and the stored value keep
        // only its first 28.
        val name = "Ayşe Yılmaz'ın iş telefonu ve tableti"
        section("Cihaz")
        field("Görünen ad").performTextReplacement(name)
        // This exists asserts, so a missing greeting fails the test.
        exists("Merhaba, ${name.take(28)}")
        section("Görünüm")
        // The background starts light, with luminance over 0.8. The theme row shows the current
        // mode, and tapping it makes the background dark, under 0.1.
        assertTrue(backgroundLuminance() > 0.8f)
        tap("Tema modu • Açık")
        assertTrue(backgroundLuminance() < 0.1f)
        tap("Aurora • Seç")
        // The pixel 16 px inside the button's left edge, at its vertical centre, must be exactly
        // the Aurora blue ARGB.
        assertEquals(SaraAuroraBlue.toArgb(), buttonPixel("Tema modu • Koyu"))
        // The expected UiSettings sets only these three fields, so every other setting must still
        // hold its default.
        assertEquals(UiSettings(darkTheme = true, themeProfile = ThemeProfile.Aurora, displayName = name.take(28)), stored())

        // A stale logo name written straight into the settings preferences must not stop the
        // relaunch from restoring the name, theme and profile.
        app.getSharedPreferences("sara_settings", 0).edit().putString("logo_name", "eski_logo").commit()
        composeRule.activityRule.scenario.recreate()
        composeRule.mainClock.advanceTimeBy(2_000)
        exists("Merhaba, ${name.take(28)}")
        composeRule.onNodeWithContentDescription("Ayarlar").performClick()
        section("Görünüm")
        exists("Aurora • Seçili")
        assertTrue(backgroundLuminance() < 0.1f)
        // Choosing the logo row stores the resource name without its file extension.
        tap("Logo • logo.png")
        assertEquals("logo", stored().logoResourceName)
    }

    @Test
    fun guardsMonitorsAndScanFrequencyAreSaved() {
        section("Koruma")
        // Each label shows the switch's current state, so tapping it flips that switch. Four
        // switches start on and the input shield starts off.
        listOf("Kurulum nöbetçisi • Açık", "Agresif temizlik • Açık", "Bildirim aksiyonları • Açık",
            "Yönlendirme kalkanı • Açık", "Giriş kalkanı • Kapalı").forEach(::tap)
        // Each frequency chip updates both the label and the stored value. The loop ends on 3
        // because the expected UiSettings below leaves scanFrequencyMinutes at its default, which
        // must therefore be 3.
        listOf(1, 5, 10, 3).forEach {
            tap("$it dakika")
            exists("Tarama sıklığı • $it dk")
            assertEquals(it, stored().scanFrequencyMinutes)
        }
        section("Cihaz")
        // The monitor rows show event counts instead of on/off, yet tapping each one still turns
        // its monitor off.
        listOf("Yerel iletişim gözlemi • Açık", "SMS izleme • 0 olay", "Çağrı izleme • 0 olay",
            "E-posta bildirimi • 0 olay", "Tarayıcı gözlemi • 0 oturum").forEach(::tap)
        exists("Yerel iletişim gözlemi • Kapalı")
        assertEquals(
            UiSettings(installGuardEnabled = false, aggressiveCleanupEnabled = false, interventionActionsEnabled = false,
                redirectShieldEnabled = false, inputShieldEnabled = true, communicationMonitorEnabled = false,
                smsMonitorEnabled = false, callMonitorEnabled = false, emailMonitorEnabled = false, browserMonitorEnabled = false),
            stored(),
        )
    }

    /** Real time: the loop's one-minute interval is waited out once. */
    @Test
    fun backgroundProtectionScansOffTheMainThreadEveryIntervalUntilSwitchedOff() {
        // The inventory is seeded with one unrelated package, so every package installed
        // afterwards counts as new. That is how a finished scan is detected through
        // lastNewPackage.
        DeviceActivityStore(app).updatePackageInventory(setOf("baseline.only"))
        installTestPackage("zz.first", "First")
        section("Koruma")
        tap("Arka plan koruması • Pasif")
        assertTrue(stored().backgroundProtectionEnabled)
        // Turning protection on only records a start intent under Robolectric, so the service is
        // built and started by hand from that intent.
        val start = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, ProtectionForegroundService::class.java), start.component)
        val controller = Robolectric.buildService(ProtectionForegroundService::class.java, start).create().startCommand(0, 1)
        assertEquals("Sara koruması etkin", shadowOf(controller.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Nothing is reported before the first scan runs.
        assertNull(lastNewPackage())
        // The main looper is not run while waiting, so the scan runs on another thread.
        awaitScanOf("zz.first", 20_000)

        installTestPackage("zz.second", "Second")
        // Changing the interval sends a new start intent, which is delivered to the running
        // service as start id 2.
        tap("1 dakika")
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        awaitScanOf("zz.second", 20_000)
        // The third package is seen only after at least 59 seconds. This shows the loop waits a
        // full one-minute interval after the scan that follows the restart.
        val restartedAt = System.currentTimeMillis()
        installTestPackage("zz.third", "Third")
        awaitScanOf("zz.third", 100_000)
        assertTrue(System.currentTimeMillis() - restartedAt >= 59_000)

        // Switching protection off clears the setting and stops the same service component.
        tap("Arka plan koruması • Aktif")
        assertFalse(stored().backgroundProtectionEnabled)
        assertEquals(start.component, shadowOf(app).nextStoppedService.component)
        controller.destroy()
    }

    @Test
    fun permissionRowsAskAndShortcutsOpenTheirScreens() {
        section("Sistem")
        // The row first reads as granted, yet tapping it still requests the permission. A denial
        // clears notificationsEnabled and a later grant sets it again.
        tap("Bildirim izni • Verildi")
        answer(Manifest.permission.POST_NOTIFICATIONS, false)
        assertFalse(stored().notificationsEnabled)
        tap("Bildirim izni • İste")
        answer(Manifest.permission.POST_NOTIFICATIONS, true)
        assertTrue(stored().notificationsEnabled)

        val ownPackage = Uri.parse("package:com.drarizo.sara")
        mapOf("Bildirim dinleyici" to Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
            "Geliştirici ayarları" to Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS),
            "Erişilebilirlik" to Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            "Cihaz yöneticisi" to DeviceControlManager(app).buildAdminRequestIntent(),
            "Dosya erişimi" to Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ownPackage),
            "Pil optimizasyonu" to Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ownPackage),
            "Legal Notice" to Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/legal-notice/")),
            "Privacy Policy" to Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy")),
        ).forEach { (row, intent) ->
            tap("$row • ", substring = true)
            // filterEquals compares action, data, type, class and categories but not extras, so
            // each row must open exactly the expected screen.
            assertTrue(row, intent.filterEquals(shadowOf(composeRule.activity).nextStartedActivity))
        }

        section("Cihaz")
        // The SMS and call permission rows report their outcome only through the status line.
        tap("SMS izni • İste")
        answer(Manifest.permission.RECEIVE_SMS, true)
        status("İzin verildi.")
        tap("Çağrı izni • İste")
        answer(Manifest.permission.READ_PHONE_STATE, false)
        status("İzin verilmedi.")
    }

    @Test
    fun threatFeedSyncReplacesTheFeedOnlyFromAGoodServerAnswer() {
        // A loopback HTTP server on a free port serves the valid feed at one path and an HTML body
        // at another. A response length of zero makes the body chunked.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            mapOf("/feed" to FEED, "/bad" to "<html>bakım</html>").forEach { (path, body) ->
                createContext(path) { it.sendResponseHeaders(200, 0); it.responseBody.use { out -> out.write(body.toByteArray()) } }
            }
            start()
        }
        // Binding a socket and then closing it gives a port with nothing listening, so connecting
        // to it fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The intel loaded before any sync is the baseline that every failed sync must leave
        // untouched.
        val seed = ThreatIntelStore(app).loadIntel()
        val url = "https://zebrafeed.example/"
        section("Sistem")
        tap("Şimdi eşitle")
        // With the feed switch off, sync refuses to run.
        status("Sunucu beslemesi kapalı. Eşitlemek için önce aç.")
        tap("Sunucu beslemesi • Kapalı")
        assertTrue(stored().threatFeedEnabled)
        // An empty address, a refused connection and a non-JSON answer each fail, keep the current
        // rules and add one failure log entry, three in all.
        listOf("", "http://127.0.0.1:$closedPort/feed", "http://127.0.0.1:${server.address.port}/bad").forEach {
            field("Besleme adresi").performTextReplacement(it)
            tap("Şimdi eşitle")
            status("Eşitleme başarısız, mevcut kurallar korunuyor: ", substring = true)
            assertEquals(seed, ThreatIntelStore(app).loadIntel())
        }
        assertEquals(3, EventLogStore(app).list().count { it.title == "Eşitleme başarısız" })
        // Before a good sync, the test URL scores nothing.
        assertEquals(0, UrlRiskAnalyzer(app).scan(url).riskScore)

        field("Besleme adresi").performTextReplacement("http://127.0.0.1:${server.address.port}/feed")
        tap("Şimdi eşitle")
        // The sync finishes asynchronously, so the test waits for a recorded sync time before
        // stopping the server.
        composeRule.waitUntil(10_000) { ThreatIntelStore(app).summary().lastSyncAt != null }
        server.stop(0)
        val summary = ThreatIntelStore(app).summary()
        // The counts match FEED's one hash, two domain keywords and one package keyword. The
        // source name and updatedAt come from the server's answer.
        assertEquals(listOf(1, 2, 1, "Sunucu kural beslemesi", "2026-12-01"),
            listOf(summary.signaturesCount, summary.urlRuleCount, summary.packageRuleCount, summary.source, summary.updatedAt))
        status("Sunucu kural beslemesi eşitlendi: ${summary.lastSyncAt}")
        // After the sync, a host containing a feed domain keyword scores 35.
        assertEquals(35, UrlRiskAnalyzer(app).scan(url).riskScore)
    }

    @Test
    fun shieldPasswordIsCreatedAndChangedAndThenUnlocksTheShield() {
        // Creation fails on a mismatch and on a three-character password, then succeeds on two
        // matching five-character entries.
        listOf("abcd" to "abce", "abc" to "abc", "sara1" to "sara1").forEachIndexed { i, (new, again) ->
            type("Yeni parola" to new, "Parola tekrar" to again)
            tap("Parolayı oluştur")
            status(if (i < 2) "Parola kurulamadı. En az 4 karakter olmalı ve eşleşmelidir." else "Kalkan parolası oluşturuldu.")
        }
        // A change fails with a wrong current password and with a new password that differs from
        // its repeat, then succeeds, so the last new password replaces the first.
        listOf("yanlis" to "sara22", "sara1" to "sara2", "sara1" to "sara22").forEachIndexed { i, (current, new) ->
            type("Mevcut parola" to current, "Yeni parola" to new, "Parola tekrar" to "sara22")
            tap("Parolayı değiştir")
            status(if (i < 2) "Parola değiştirilemedi. Mevcut parola doğru olmalı." else "Kalkan parolası değiştirildi.")
        }
        // The lock screen rejects the old password and returns RESULT_OK once the changed one is
        // entered.
        val lock = ActivityScenario.launchActivityForResult<ShieldLockActivity>(Intent(app, ShieldLockActivity::class.java))
        type("Kalkan parolası" to "sara1")
        composeRule.onNodeWithText("Kilidi Aç").performClick()
        exists("Parola doğrulanamadı.")
        type("Kalkan parolası" to "sara22")
        composeRule.onNodeWithText("Kilidi Aç").performClick()
        assertEquals(Activity.RESULT_OK, lock.result.resultCode)
    }

    @Test
    fun developerPromptOpensOnTheSeventhLogoTapAndRefusesAWrongPassword() {
        // Six taps leave the prompt closed, and the seventh opens it.
        val logo = composeRule.onNodeWithContentDescription("Sara logosu")
        repeat(6) { logo.performClick() }
        composeRule.onNodeWithText("Geliştirici doğrulaması").assertDoesNotExist()
        logo.performClick()
        // Robolectric lays out a wrap-content dialog holding a text field without end, so the
        // prompt's window gets a fixed size as soon as it shows.
        while (ShadowDialog.getLatestDialog() == null) composeRule.mainClock.advanceTimeByFrame().also { shadowOf(Looper.getMainLooper()).idle() }
        ShadowDialog.getLatestDialog().window!!.setLayout(900, 900)
        exists("Geliştirici doğrulaması")
        // A wrong developer password shows the failure text and does not open the console.
        type("Geliştirici parolası" to "sara-dev")
        composeRule.onNodeWithText("Doğrula").performClick()
        exists("Geliştirici parolası doğrulanamadı.")
        composeRule.onNodeWithText("Geliştirici konsolu").assertDoesNotExist()
    }

    /**
     * Reads from the store on every call, so it reflects what the UI last saved.
     */
    private fun stored() = SaraSettingsStore(app).load()

    /**
     * Unlike the boolean exists in the Panel tests, this one asserts.
     */
    private fun exists(text: String) = composeRule.onNodeWithText(text).assertExists()

    /**
     * The page heading is scrolled to first to bring the group list into reach. onFirst picks the
     * first node when the title text matches more than one.
     */
    private fun section(title: String) {
        composeRule.onNodeWithText("Ayarlar ve Cihaz").performScrollTo()
        composeRule.onAllNodesWithText(title).onFirst().performScrollTo().performClick()
        composeRule.waitForIdle()
    }

    private fun tap(text: String, substring: Boolean = false) {
        composeRule.onNodeWithText(text, substring).performScrollTo().performClick()
        composeRule.waitForIdle()
    }

    /**
     * Matches an editable node whose text includes the label, so each field is found by its label.
     */
    private fun field(label: String) = composeRule.onNode(hasSetTextAction() and hasText(label))

    private fun type(vararg entries: Pair<String, String>) = entries.forEach { (label, text) -> field(label).performTextReplacement(text) }

    /** Waits for the status line, then taps it away so the next one is seen fresh. */
    private fun status(text: String, substring: Boolean = false) {
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText(text, substring).performClick()
        composeRule.waitForIdle()
    }

    /** Answers the system permission dialog the way the framework hands its result back. */
    private fun answer(permission: String, granted: Boolean) {
        val shadow = shadowOf(composeRule.activity)
        // The request is taken from the for-result queue, and the same entry is also removed from
        // the started-activity queue. Later nextStartedActivity reads in the shortcut checks then
        // see only the rows' own intents.
        val request = shadow.nextStartedActivityForResult.intent.also { shadow.nextStartedActivity }
        // Each row must request exactly one permission.
        assertEquals(listOf(permission), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        // The shadow application's permission state is set first, so a permission check made when
        // the result arrives agrees with the result.
        if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        composeRule.waitForIdle()
    }

    private fun lastNewPackage() = DeviceActivityStore(app).summary().lastNewPackage

    private fun awaitScanOf(packageName: String, timeoutMillis: Long) {
        val end = System.currentTimeMillis() + timeoutMillis
        // Polls every 200 ms in real time without idling the main looper, then asserts, so a
        // timeout fails with the last package seen.
        while (lastNewPackage() != packageName && System.currentTimeMillis() < end) Thread.sleep(200)
        assertEquals(packageName, lastNewPackage())
    }

    /** The screen as drawn, read at a point of the compose root. */
    private fun pixel(x: Int, y: Int): Int {
        val view = composeRule.activity.findViewById<View>(android.R.id.content)!!
        // The whole content view is drawn into a fresh ARGB_8888 bitmap for every sample.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(x, y)
    }

    /**
     * At xhdpi the 891dp height is 1782 px, so y = 900 lies near the vertical middle, four pixels
     * from the left edge.
     */
    private fun backgroundLuminance() = Color(pixel(4, 900)).luminance()

    private fun buttonPixel(text: String) = composeRule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.let { pixel(it.left.toInt() + 16, it.center.y.toInt()) }

    private companion object {
        /**
         * Holds two domain keywords and one each of package keyword, hash and extension. The
         * domain keyword zebrafeed is what the sync test's URL matches.
         */
        const val FEED = """{"version":"srv-2","updatedAt":"2026-12-01","riskyPackageKeywords":["zebra"],
            "riskyHashes":["ABCDEF"],"riskyDomainKeywords":["zebrafeed","wallet-drain"],"blockedExtensions":["apk"]}"""
    }
}

/*
 * Drives MainActivity under Robolectric through the Tehditler and Phishing tabs by typing and
 * clicking in the real Compose UI, then checks both the rendered text and the stores behind it.
 * Some stores are built from the same application context the app uses, so what the screen saves
 * can be read back directly, and some are seeded before the UI acts. The shared helpers scroll to
 * a node before acting on it, and they poll for results that arrive asynchronously. File picking
 * is simulated: a test content provider answers display names, and the activity receives an
 * ACTION_GET_CONTENT result carrying a content URI.
 */
package com.drarizo.sara.ui.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.MainActivity
import com.drarizo.sara.installTestPackage
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.EventLogStore
import com.drarizo.sara.security.core.FileScanner
import com.drarizo.sara.security.core.LocalHashStore
import com.drarizo.sara.security.core.PhishingSignalAnalyzer
import com.drarizo.sara.security.core.UrlRiskAnalyzer
import com.drarizo.sara.security.core.WhitelistStore
import com.drarizo.sara.security.model.RiskLevel
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * The Tehditler and Phishing tabs' jobs, each through MainActivity's real fields and buttons.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ThreatsJobsTest {
    /**
     * Launches MainActivity before each test. The pick helper later reads the activity from this
     * rule to capture the picker intent and answer it.
     */
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startApp() {
        ShadowEnvironment.addExternalDir("sdcard")
        // Advancing the main clock lets any delayed start-up work in the activity run out before
        // the first tab is looked up. waitForIdle then settles recomposition.
        composeRule.mainClock.advanceTimeBy(2_000)
        composeRule.waitForIdle()
    }

    /**
     * One field is reused, and each analyze replaces its whole text, so every verdict line checked
     * here belongs only to the most recent URL. An empty input still produces a verdict, "Boş",
     * with a 0 score and a prompt reason.
     */
    @Test
    fun urlAnalysisShowsVerdictScoreAndReasons() {
        open("Tehditler")
        analyze("http://paypa1.com/login")
        text("Yüksek Risk • 75 puan").assertExists()
        // A substring match is used because the URL and its bullet reasons are joined by newlines
        // into one text node. Matching across a line break also checks the order in which the
        // reasons appear.
        text("http://paypa1.com/login\n• HTTPS yerine", substring = true).assertExists()
        text("taklit ediyor olabilir: paypal.com\n• Giriş", substring = true).assertExists()
        analyze("https://example.org")
        text("Temiz • 0 puan").assertExists()
        text("https://example.org\n• Belirgin tehdit sinyali bulunmadı.").assertExists()
        analyze("")
        text("Boş • 0 puan").assertExists()
        text("-\n• Analiz için bir URL gir.").assertExists()
        text("URL analizi: Boş").assertExists()
    }

    @Test
    fun whitelistAddAndRemoveChangeListAndStore() {
        // Built before the UI acts and read after each click, so list() shows exactly what the
        // screen persisted.
        val store = WhitelistStore(context)
        open("Tehditler")
        // The surrounding spaces check trimming: the stored entry is expected to equal the bare
        // package name.
        type("Paket adı", " com.example.trusted ")
        click("Whitelist'e ekle")
        text("com.example.trusted").assertExists()
        assertEquals(listOf("com.example.trusted"), store.list())
        // With a single entry there is exactly one "Çıkar" row button, so the text lookup is
        // unambiguous. The final assertion relies on no row buttons remaining.
        click("Çıkar")
        text("com.example.trusted").assertDoesNotExist()
        assertEquals(emptyList<String>(), store.list())
        // A blank name changes nothing.
        type("Paket adı", "   ")
        click("Whitelist'e ekle")
        assertEquals(emptyList<String>(), store.list())
        text("Çıkar").assertDoesNotExist()
    }

    @Test
    fun localHashRuleIsStoredListedMatchedAndRemoved() {
        val file = File(context.filesDir, "plugin.jar").apply { writeText("sara-local-hash") }
        val hash = sha256(file.readBytes())
        // Runs a full FileScanner scan on every call and picks out the finding for this file's
        // absolute path. Null means the file was not flagged at all.
        fun reason() = FileScanner(context).scan().second.firstOrNull { it.path == file.absolutePath }?.reason
        assertNull(reason())
        open("Tehditler")
        // Anything but 64 hex characters is refused and kept in the field for correction.
        type("SHA-256", "abc123")
        click("Hash ekle")
        text("Geçerli bir SHA-256 gir (64 onaltılık karakter).").assertExists()
        text("abc123").assertExists()
        assertEquals(emptyList<String>(), LocalHashStore(context).list())
        // An uppercase hash with padding is expected to be stored trimmed and lowercased, equal to
        // the sha256 helper's output.
        type("SHA-256", " ${hash.uppercase()} ")
        click("Hash ekle")
        assertEquals(listOf(hash), LocalHashStore(context).list())
        text(hash).assertExists()
        // Adding the rule alone is enough for the next scan to flag the file with the
        // signature-match reason.
        assertEquals("Imza veritabaninda eslesen zararli dosya hash'i bulundu", reason())
        click("Hash kaldır")
        text(hash).assertDoesNotExist()
        assertEquals(emptyList<String>(), LocalHashStore(context).list())
        assertNull(reason())
    }

    @Test
    fun pickedFileIsPreScannedShownAndLogged() {
        // Registers the test provider under PICKED, so the app's display-name query for a picked
        // URI reaches PickedFileProvider.
        Robolectric.setupContentProvider(PickedFileProvider::class.java, PICKED)
        val payload = "MZ-banker".toByteArray()
        val hash = sha256(payload)
        // Seeding the payload's hash before picking makes the pre-scan hit the hash rule. The
        // expected 84 score combines that hit with the keyword found in the file name.
        LocalHashStore(context).add(hash)
        open("Tehditler")
        pick("1", "banker_payload.apk", payload)
        waitFor("SHA-256: $hash")
        text("banker_payload.apk • Yuksek Risk").assertExists()
        text(
            "Uzantı: apk • Puan: 84\n• Imza veritabaninda eslesen hash bulundu\n" +
                "• Dosya adi tehdit anahtar kelimeleri iceriyor\nSHA-256: $hash",
        ).assertExists()
        text("banker_payload.apk için Yuksek Risk sonucu üretildi.").assertExists()
        // The newest event-log entry is the one this pick produced, and it must carry the High
        // level.
        assertEquals(RiskLevel.High, EventLogStore(context).list().first().level)

        val photo = "holiday".toByteArray()
        pick("2", "holiday.jpg", photo)
        waitFor("SHA-256: ${sha256(photo)}")
        text("holiday.jpg • Dusuk Risk").assertExists()
        text("Uzantı: jpg • Puan: 0\n• Belirgin risk sinyali bulunmadi.", substring = true).assertExists()
        text("holiday.jpg için Dusuk Risk sonucu üretildi.").assertExists()

        // A stream that can't be read leaves the hash out and skips the hash rule.
        pick("3", "dropper.dex", null)
        // Without a registered stream the app shows "okunamadı" in place of a hash. The score of
        // 42 then comes only from the extension rule.
        waitFor("SHA-256: okunamadı")
        text("dropper.dex • Supheli").assertExists()
        text("Uzantı: dex • Puan: 42\n• Engellenen uzanti listesinde yer aliyor", substring = true).assertExists()
    }

    @Test
    fun reportHoldsSnapshotListsAndLog() {
        // The installed package is expected to appear in the report's app list as "Loader
        // (com.example.loader)".
        installTestPackage("com.example.loader", "Loader")
        // This file in filesDir becomes the flagged file that "Karantinaya al" acts on, and its
        // path appears as the report's source line.
        File(context.filesDir, "payload.bin").writeText("x")
        WhitelistStore(context).add("com.example.trusted")
        // 32 repetitions of "ab" give 64 hex characters, a valid rule that the report must list.
        val hash = "ab".repeat(32)
        LocalHashStore(context).add(hash)
        // Scanning first gives the report a snapshot to hold, and the returned score string must
        // appear verbatim in it.
        val score = scan()
        open("Tehditler")
        click("Karantinaya al")
        waitFor("payload.bin karantinaya alındı.")
        click("Raporu dışa aktar")
        waitFor("Son rapor: ")
        // The status line ends with the exported file's path, so the report is read straight from
        // disk.
        val report = File(shown("Son rapor: ")).readText()
        // Each fragment is checked separately, and the whole report goes into the failure message
        // so a miss shows what was written.
        listOf(
            "Guvenlik puani: $score",
            "Supheli dosya: 1",
            "- Loader (com.example.loader)",
            "  Kaynak: ${File(context.filesDir, "payload.bin").absolutePath}",
            "Whitelist\n- com.example.trusted\n",
            "Yerel Hash Kurallari\n- $hash\n",
            "] Tam tarama: ",
            "] Karantina: payload.bin karantinaya alındı.",
        ).forEach { assertTrue("$it\n---\n$report", report.contains(it)) }
    }

    @Test
    fun phishingCentreShowsRecordedSignals() {
        // The tab is first viewed after a scan with nothing recorded. Later the test rescans from
        // the Panel before viewing it again, so the counts checked there come from that fresh
        // scan.
        scan()
        open("Phishing")
        text("Henüz kaydedilmiş phishing veya iletişim olayı yok.").assertExists()
        text("SMS: 0\nE-posta: 0\nÇağrı: 0\nTarayıcı: 0\nPhishing uyarısı: 0").assertExists()

        val store = DeviceActivityStore(context)
        val sms = "Hesabınız askıya alındı, hemen doğrula: http://paypa1.com/login"
        store.recordSmsReceived("05551234567", sms)
        // scanText returns a nullable result. The !! asserts that this SMS text yields a phishing
        // signal to record.
        store.recordPhishingSignal("SMS", null, PhishingSignalAnalyzer(UrlRiskAnalyzer(context)).scanText("SMS", sms)!!)
        store.recordBrowserSession("com.android.chrome")
        store.recordIncomingCall("05329876543")
        // The last source and target and the signal log are stored encrypted.
        val stored = context.getSharedPreferences("sara_device_activity", Context.MODE_PRIVATE).all.values
        assertTrue("$stored", "SMS" !in stored && "paypa1" !in stored.joinToString())
        open("Panel")
        scan()
        open("Phishing")
        text("SMS: 1\nE-posta: 0\nÇağrı: 1\nTarayıcı: 1\nPhishing uyarısı: 1").assertExists()
        text("Kaynak: SMS\nHedef: http://paypa1.com/login").assertExists()
        // The shown caller numbers keep only the first two and the last two digits, with asterisks
        // in between.
        text("Gelen çağrı algılandı • Numara: 05***43").assertExists()
        text("Tarayıcı oturumu izlendi • Paket: com.android.chrome").assertExists()
        text("Bu SMS phishing olabilir. Şüpheli bağlantı: http://paypa1.com/login").assertExists()
        text("İşaret: http://paypa1.com/login").assertExists()
        text("SMS geldi • Gönderen: 05***67 • Önizleme: $sms").assertExists()
        text("Henüz kaydedilmiş phishing veya iletişim olayı yok.").assertDoesNotExist()
    }

    /**
     * Matches a single node, so the assertion fails when the text is missing or appears on more
     * than one node.
     */
    private fun text(value: String, substring: Boolean = false) = composeRule.onNodeWithText(value, substring)

    /**
     * Tabs are found by content description, so the tab's icon label has to match the name
     * exactly.
     */
    private fun open(tab: String) {
        composeRule.onNodeWithContentDescription(tab).performClick()
        composeRule.waitForIdle()
    }

    private fun click(label: String) {
        text(label).performScrollTo().performClick()
        composeRule.waitForIdle()
    }

    /**
     * Replaces the field's whole content, so no clearing is needed. There is no idle wait here
     * because the click that follows waits.
     */
    private fun type(label: String, value: String) {
        text(label).performScrollTo().performTextReplacement(value)
    }

    private fun analyze(url: String) {
        type("Bağlantı", url)
        click("URL analiz et")
    }

    /**
     * Uses onAllNodes, so zero or several matches do not throw while polling. It gives up after
     * 10,000 ms.
     */
    private fun waitFor(value: String) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(value, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Runs the Panel's full scan and returns the security score the status line reports. */
    private fun scan(): String {
        // "Tarama tamamlandı." marks the end of the scan. The score is then read from the status
        // line.
        click("Tara")
        waitFor("Tarama tamamlandı.")
        return shown("Güvenlik puanı: ")
    }

    /** The rest of the shown line that contains [label]. */
    private fun shown(label: String) = composeRule.onAllNodesWithText(label, substring = true).fetchSemanticsNodes()
        .first().config[SemanticsProperties.Text].first().text.substringAfter(label)

    /** Clicks "Dosya seç ve tara" and answers the picker with the provider's document [id]. */
    private fun pick(id: String, name: String, bytes: ByteArray?) {
        // The last path segment is the document id that the provider looks up in names.
        val uri = Uri.parse("content://$PICKED/doc/$id")
        // names lives in a companion object, so the provider instance that Robolectric creates
        // sees entries set here.
        PickedFileProvider.names[id] = name
        // Robolectric can't close a ParcelFileDescriptor on Java 17 without --add-opens, so the
        // bytes are served as the resolver's registered stream.
        bytes?.let { shadowOf(context.contentResolver).registerInputStream(uri, it.inputStream()) }
        // The click launches the picker. The shadow captures that intent, and receiveResult hands
        // the URI back as if the user chose it.
        click("Dosya seç ve tara")
        val activity = shadowOf(composeRule.activity)
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Returns lowercase hex, two characters per byte, 64 in total, which is the form the stores
     * are expected to hold.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Answers a picked document's DISPLAY_NAME, as a documents provider would. */
    class PickedFileProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection and selection, and always returns one row. An id that was never
         * registered yields a null name.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(names[uri.lastPathSegment])) }
        /**
         * The remaining operations are not used by these tests and return null or 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * Shared by all tests in the run. Each pick overwrites the entry for its own id.
             */
            val names = mutableMapOf<String, String>()
        }
    }

    private companion object {
        /**
         * The authority must match both the provider registration and the URIs that pick builds.
         */
        const val PICKED = "com.drarizo.sara.test.picked"
    }
}

/*
 * Runs the background watchers the way Android would start them. Call and SMS intents are sent as
 * system broadcasts, and the main looper is drained so the registered receivers run, while
 * notifications go straight into a created notification listener service. Between deliveries each
 * test flips monitor switches through SaraSettingsStore. It then reads the outcome from
 * DeviceActivityStore's summary and from the shadow NotificationManager. A setting only gates the
 * deliveries that come after it is saved, so the order of save and broadcast in each test matters.
 */
package com.drarizo.sara.background

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.drarizo.sara.security.core.DeviceActivityStore
import com.drarizo.sara.security.core.PhishingSignal
import com.drarizo.sara.security.core.ThreatAlertNotifier
import com.drarizo.sara.security.model.UiSettings
import com.drarizo.sara.settings.SaraSettingsStore
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The SMS, call and notification watchers as Android starts them, and the alerts they post. */
@RunWith(AndroidJUnit4::class)
class WatchersTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    private val notifications = shadowOf(manager)
    private val settings = SaraSettingsStore(context)
    /**
     * One phishing text serves as caller name, SMS body and notification text, so a single
     * detector verdict drives all three watchers.
     */
    private val phishing = "Hesabınız askıya alındı, hemen giriş yapın: http://paypa1.com/login"

    /**
     * A fresh store instance each time, so every read sees what the receivers persisted rather
     * than an in-memory copy.
     */
    private fun activity() = DeviceActivityStore(context).summary()

    /**
     * Returns null when nothing was posted under that id, which is how the tests assert "no
     * alert". Phishing alerts land on id 2204, the default, and later alerts replace earlier ones
     * there.
     */
    private fun title(id: Int = 2204) =
        notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test reads any state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The number is later shown masked as 05***67, and the phishing text rides in "caller_name" so
     * the call watcher has text to scan.
     */
    private fun call(state: String) = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, state)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "05551234567")
        .putExtra("caller_name", phishing)

    /** A GSM SMS-DELIVER PDU from +905551234567 with a UCS-2 body, as the radio hands it over. */
    private fun sms(body: String): Intent {
        val digits = "905551234567"
        // Swaps the digits in each pair, the semi-octet order a PDU address uses: "905551234567"
        // becomes "095515325476".
        val address = digits.chunked(2).joinToString("") { it.reversed() }
        // UTF-16BE gives two bytes per character for the text used here; text.size is the byte
        // length written at the end of the header.
        val text = body.toByteArray(Charsets.UTF_16BE)
        // Both counts are formatted as two hex digits, so the body must stay under 256 bytes for
        // the header to keep splitting into whole bytes at the next step.
        val header = "0004%02X91%s000842107011000000%02X".format(digits.length, address, text.size)
        // The hex header is turned into bytes two characters at a time, then the raw body bytes
        // are appended.
        val pdu = header.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + text
        // One PDU in the "pdus" array, with format "3gpp" so it is parsed as a GSM message.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(pdu))
            .putExtra("format", "3gpp")
    }

    @Test
    fun ringingCallWithPhishingLinkIsRecordedAndAlerts() {
        // The off-hook state is sent while monitoring is still on, so the zero count below also
        // shows that only a RINGING state is recorded.
        broadcast(call(TelephonyManager.EXTRA_STATE_OFFHOOK))
        settings.save(UiSettings(callMonitorEnabled = false))
        broadcast(call(TelephonyManager.EXTRA_STATE_RINGING))
        assertEquals(0, activity().incomingCalls)
        assertNull(title())

        // Default UiSettings turns call monitoring back on.
        settings.save(UiSettings())
        broadcast(call(TelephonyManager.EXTRA_STATE_RINGING))
        val summary = activity()
        assertEquals(listOf(1, 1), listOf(summary.incomingCalls, summary.phishingAlerts))
        // One ring stores two signals, newest first: the phishing verdict, then the call record
        // that index 1 checks.
        assertEquals(listOf("Telefon araması", "Çağrı"), summary.recentThreatSignals.map { it.source })
        assertEquals("Gelen çağrı algılandı • Numara: 05***67", summary.recentThreatSignals[1].summary)
        assertEquals("Bu çağrı phishing olabilir", title())
    }

    @Test
    fun smsIsRecordedMaskedAndAlertsOnlyForPhishing() {
        // The SMS switch and the broader communication switch each suppress recording on their
        // own, and neither delivery is counted.
        settings.save(UiSettings(smsMonitorEnabled = false))
        broadcast(sms(phishing))
        settings.save(UiSettings(communicationMonitorEnabled = false))
        broadcast(sms(phishing))
        assertEquals(0, activity().smsEvents)

        settings.save(UiSettings())
        // A benign body with a link is still counted as an SMS event but raises no alert.
        broadcast(sms("Toplantı yarın 10:00, konum: https://www.google.com/maps"))
        assertEquals(1, activity().smsEvents)
        assertNull(title())

        broadcast(sms(phishing))
        val summary = activity()
        assertEquals(listOf(2, 1), listOf(summary.smsEvents, summary.phishingAlerts))
        // The sender keeps only its first two and last two characters, while the preview carries
        // the body in full.
        assertEquals("SMS geldi • Gönderen: +9***67 • Önizleme: $phishing", summary.recentThreatSignals[1].summary)
        assertEquals("Bu SMS phishing olabilir", title())
    }

    @Test
    fun notificationsFromMonitoredAppsAreScannedUnderTheirSwitches() {
        // The service is built and created through Robolectric, and onNotificationPosted is called
        // directly with no system binding.
        val listener = Robolectric.buildService(SaraNotificationListenerService::class.java).create().get()
        // Every post has the same title "Banka" and the phishing text, so only the package name
        // decides which rule and which category apply.
        fun post(packageName: String) = listener.onNotificationPosted(
            StatusBarNotification(
                packageName, packageName, 7, null, 10_123, 0,
                Notification.Builder(context, "inbox").setContentTitle("Banka").setContentText(phishing).build(),
                Process.myUserHandle(), null, 0L,
            )
        )
        // The notes app is not monitored, and Gmail is posted while e-mail monitoring is off, so
        // neither is recorded.
        post("com.example.notes")
        settings.save(UiSettings(emailMonitorEnabled = false))
        post("com.google.android.gm")
        assertEquals(listOf(0, 0), activity().let { listOf(it.emailEvents, it.phishingAlerts) })

        settings.save(UiSettings())
        // Each monitored package maps to the alert title of its category, and the Telegram
        // notification is treated as an SMS.
        mapOf(
            "com.google.android.gm" to "Bu e-posta phishing olabilir",
            "com.android.chrome" to "Bu bağlantı phishing olabilir",
            "org.telegram.messenger" to "Bu SMS phishing olabilir",
        ).forEach { (packageName, expected) ->
            post(packageName)
            // Each post reuses id 2204, so only the newest alert's title can be read.
            assertEquals(expected, title())
        }
        val summary = activity()
        // Three posts give one event per category and one phishing alert each.
        assertEquals(listOf(1, 1, 1, 3), listOf(summary.emailEvents, summary.browserSessions, summary.smsEvents, summary.phishingAlerts))
        // After reversing to oldest first, each post has added two signals in a fixed order, and
        // Telegram's pair are both labelled "SMS".
        assertEquals(
            listOf("E-posta", "E-posta bildirimi", "Tarayıcı", "Tarayıcı bildirimi", "SMS", "SMS"),
            summary.recentThreatSignals.reversed().map { it.source },
        )
    }

    @Test
    fun actionNoticesKeepTheirIdsBesideTheAlert() {
        val notifier = ThreatAlertNotifier(context)
        // A phishing alert goes to id 2204.
        notifier.showPhishingAlert(PhishingSignal("Pano", 40, "Bu içerik phishing olabilir.", emptyList()))
        // Without an id the action notice takes 2205, beside the alert; with one it takes the
        // given id, so neither replaces the alert.
        notifier.showActionNotice("Uygulama silindi", "Silindi.")
        notifier.showActionNotice("Kritik veri riski", "Risk.", 77)
        assertEquals(listOf("Phishing şüphesi algılandı", "Uygulama silindi", "Kritik veri riski"), listOf(title(), title(2205), title(77)))
        assertEquals(3, notifications.allNotifications.count { it.channelId == "sara_threat_alerts" })
        // The shared channel is created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("sara_threat_alerts").importance)
    }
}

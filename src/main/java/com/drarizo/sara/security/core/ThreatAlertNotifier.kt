/*
 * Posts high-priority Android notifications for detected phishing and for general action notices,
 * both on one shared alert channel. Each public method first makes sure the channel exists, then
 * builds a notification whose tap reopens MainActivity through an immutable PendingIntent, and
 * posts it under a notification id. Phishing alerts always reuse one fixed id, so a newer alert
 * replaces the older one, while action notices take a caller-chosen id.
 */
package com.drarizo.sara.security.core

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.drarizo.sara.MainActivity
import com.drarizo.sara.R

class ThreatAlertNotifier(private val context: Context) {
    fun showPhishingAlert(signal: PhishingSignal) {
        ensureChannel()
        val topMatch = signal.matches.firstOrNull()
        // Picks the title from the source label after lowercasing, so "SMS" and "sms" both match;
        // any unlisted label gets the generic title.
        val title = when (signal.source.lowercase()) {
            "sms" -> "Bu SMS phishing olabilir"
            "telefon araması" -> "Bu çağrı phishing olabilir"
            "e-posta" -> "Bu e-posta phishing olabilir"
            "çağrı" -> "Bu çağrı phishing olabilir"
            "tarayıcı" -> "Bu bağlantı phishing olabilir"
            "e-posta bildirimi" -> "Bu e-posta phishing olabilir"
            "tarayıcı bildirimi" -> "Bu bağlantı phishing olabilir"
            else -> "Phishing şüphesi algılandı"
        }
        // Only the first reason of the first match is appended: summary "Suspicious link" with
        // reason "Unknown domain" gives "Suspicious link • Unknown domain", and with no matches or
        // reasons the body is just the summary.
        val body = buildString {
            append(signal.summary)
            topMatch?.reasons?.firstOrNull()?.let { reason ->
                append(" • ")
                append(reason)
            }
        }

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The notification id doubles as the request code, and FLAG_UPDATE_CURRENT reuses any
        // existing PendingIntent with that code instead of creating another.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle repeats the body so long text can expand past the collapsed line;
        // auto-cancel dismisses the alert once tapped.
        val notification = SaraNotificationChannelHelper.applyAlertSound(
            context,
            NotificationCompat.Builder(context, CHANNEL_ID)
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        // Posting under the fixed NOTIFICATION_ID replaces any earlier phishing alert still shown.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    /**
     * Callers that pass distinct ids keep several notices visible at once; the default id differs
     * from the phishing alert's, so the two never replace each other.
     */
    fun showActionNotice(title: String, content: String, notificationId: Int = ACTION_NOTIFICATION_ID) {
        ensureChannel()

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = SaraNotificationChannelHelper.applyAlertSound(
            context,
            NotificationCompat.Builder(context, CHANNEL_ID)
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Runs before every post so no notification is built for a channel that has not been set up.
     */
    private fun ensureChannel() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        SaraNotificationChannelHelper.ensureChannel(
            context,
            manager,
            CHANNEL_ID,
            "Sara Tehdit Uyarıları",
            "SMS, çağrı ve e-posta phishing uyarıları",
            NotificationManager.IMPORTANCE_HIGH,
            true
        )
    }

    companion object {
        private const val CHANNEL_ID = "sara_threat_alerts"
        private const val NOTIFICATION_ID = 2204
        private const val ACTION_NOTIFICATION_ID = 2205
    }
}

package com.drarizo.sara.security.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.drarizo.sara.R

object SaraNotificationChannelHelper {
    fun ensureChannel(
        context: Context,
        manager: NotificationManager,
        channelId: String,
        channelName: String,
        description: String,
        importance: Int,
        playSound: Boolean
    ) {
        val soundUri = notificationSoundUri(context)
        val existing = manager.getNotificationChannel(channelId)
        // Importance and sound on an existing channel are the user's to change, and a recreated
        // channel keeps them anyway, so only a missing channel or a changed description (which
        // the app set) leads to delete and recreate. A name change alone does not trigger this.
        val needsRecreate = existing == null ||
            existing.description != description
        if (!needsRecreate) return

        if (existing != null) {
            manager.deleteNotificationChannel(channelId)
        }

        val channel = NotificationChannel(channelId, channelName, importance).apply {
            setDescription(description)
            enableVibration(playSound)
            vibrationPattern = if (playSound) {
                // Starts at once, vibrates 120 ms, pauses 60 ms, then vibrates 140 ms.
                longArrayOf(0, 120, 60, 140)
            } else {
                longArrayOf(0)
            }
            setShowBadge(true)
            if (playSound) {
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            } else {
                setSound(null, null)
            }
        }

        manager.createNotificationChannel(channel)
    }

    /**
     * On API 26+ the channel's sound and vibration take precedence; these builder settings matter
     * on older releases.
     */
    fun applyAlertSound(context: Context, builder: NotificationCompat.Builder): NotificationCompat.Builder {
        return builder
            .setSound(notificationSoundUri(context))
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
    }

    fun notificationSoundUri(context: Context): Uri {
        // Built from the resource id, so it always points at this package's own raw sound.
        return Uri.parse("android.resource://${context.packageName}/${R.raw.sara_alert}")
    }
}

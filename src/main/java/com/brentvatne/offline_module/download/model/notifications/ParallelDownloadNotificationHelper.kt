/*
 * Builds an indeterminate-progress, auto-cancelling notification with a given icon, tap intent and
 * title on one channel.
 */
package com.brentvatne.offline_module.download.model.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

class ParallelDownloadNotificationHelper(private val context: Context, private val channelId: String) {
    /**
     * One builder is kept and reused, so every call edits and rebuilds the same builder rather
     * than starting from defaults.
     */
    private val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)

    fun buildNotification(icon: Int, contentIntent: PendingIntent?, title: String): Notification {
        return builder.setSmallIcon(icon)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .setContentTitle(title)
            .setProgress(0, 0, true)
            .build()
    }
}

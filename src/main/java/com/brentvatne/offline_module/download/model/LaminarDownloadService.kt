/*
 * Runs downloads as a foreground service on top of ExoPlayer's DownloadService, passing the
 * notification id, update interval and channel to the base constructor. The base class asks
 * getDownloadManager for the manager, getScheduler for a job scheduler that can restart work, and
 * getForegroundNotification for the ongoing notification, whose title depends only on how many
 * downloads it is given. A private listener on the manager posts a separate notification each time
 * a download reaches the completed or failed state. Its ids come from a counter that starts just
 * above the foreground id, so those notifications never reuse the foreground one's id.
 */
package com.brentvatne.offline_module.download.model

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.notifications.ParallelDownloadNotificationHelper
import com.brentvatne.react.R
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util

class LaminarDownloadService : DownloadService(
        FOREGROUND_NOTIFICATION_ID,
        DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        DOWNLOAD_NOTIFICATION_CHANNEL_ID,
        R.string.download_channel_name,
        R.string.download_channel_description) {

    companion object {
        const val DOWNLOAD_DIR = "videos"
        private const val JOB_ID = 1
        private const val FOREGROUND_NOTIFICATION_ID = 1
        private const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "Downloads"
        private const val VIDEO_DATA = "VIDEO_DATA_DL"
        private const val NOTIFICATION_ID = "NOTIFICATION_ID_DL"
    }

    /**
     * Registers the terminal-state listener on the manager before handing it to the base class, so
     * completion and failure notifications follow every state change the manager reports after
     * that.
     */
    override fun getDownloadManager(): DownloadManager {
        val downloadManager = DownloadManagerProvider[this]
        val notificationHelper =
                DownloadNotificationHelper(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        // Completed/failed notifications take ids after the foreground notification's id
        downloadManager.addListener(
                TerminalStateNotificationHelper(this, notificationHelper, FOREGROUND_NOTIFICATION_ID + 1))
        return downloadManager
    }

    override fun getScheduler(): Scheduler? {
        // PlatformScheduler is built on JobScheduler, which needs API 21, so older devices get no
        // scheduler and no scheduled job restarts downloads waiting on requirements.
        return if (Util.SDK_INT >= 21) PlatformScheduler(this, JOB_ID) else null
    }

    /**
     * A new helper builds the notification on each call; the result depends only on the size of
     * downloads, and notMetRequirements is not used.
     */
    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        return ParallelDownloadNotificationHelper(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID).buildNotification(
                R.drawable.ic_download,
                null,
                buildNotificationTitle(downloads))
    }

    private fun buildNotificationTitle(download: MutableList<Download>): String {
        // The count is passed twice: once to pick the quantity form and once as the format
        // argument, so 3 downloads picks the form for 3 and fills it with 3.
        return resources.getQuantityString(R.plurals.download_titles, download.size, download.size)
    }

    /**
     * nextNotificationId is state owned by this listener; it starts at FOREGROUND_NOTIFICATION_ID
     * + 1 = 2 and grows by one per posted notification, so each terminal notification gets its own
     * id and none replaces an earlier one.
     */
    private class TerminalStateNotificationHelper(
            private val context: Context,
            private val notificationHelper: DownloadNotificationHelper,
            private var nextNotificationId: Int) : DownloadManager.Listener {

        override fun onDownloadChanged(
                downloadManager: DownloadManager,
                download: Download,
                finalException: Exception?
        ) {

            // Stays null for every state other than completed or failed, so queued, downloading,
            // stopped or removing changes post nothing.
            var notification: Notification? = null
            if (download.state == Download.STATE_COMPLETED) {
                // The extras carry the download request id and the id this notification is about
                // to use, so whatever handles the tap can tell which video and which notification
                // it came from.
                val openAppIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example")).apply {
                    putExtras(
                            Bundle().apply {
                                putString(VIDEO_DATA, download.request.id)
                                putInt(NOTIFICATION_ID, nextNotificationId)
                            }
                    )
                }
                // The notification id is the request code, so FLAG_CANCEL_CURRENT cancels no earlier
                // notification's pending intent.
                val pendingIntent = PendingIntent.getActivity(
                        context,
                        nextNotificationId,
                        openAppIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                notification =
                        notificationHelper.buildDownloadCompletedNotification(
                                context,
                                R.drawable.ic_done,
                                pendingIntent,
                                ""
                        )
            } else if (download.state == Download.STATE_FAILED) {
                // The failed notification gets no tap intent, only an icon and an empty message.
                notification =
                        notificationHelper.buildDownloadFailedNotification(
                                context,
                                R.drawable.ic_error,
                                null,
                                ""
                        )
            }
            if (notification != null) {
                // Post-increment: this notification uses the current id, the same one already
                // stored in the intent extras, and then the counter moves on for the next one.
                NotificationUtil.setNotification(context, nextNotificationId++, notification)
            }
        }
    }
}

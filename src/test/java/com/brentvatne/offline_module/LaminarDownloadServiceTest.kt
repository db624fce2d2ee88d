/*
 * Drives LaminarDownloadService under Robolectric against the local content server and checks the
 * notifications it posts. A progress notification goes up under id 1, then one notification is
 * posted for each finished download, under ids 2, 3 and 4 for two completions and a failure. One
 * service instance is fed every add intent through the same controller, so the expected ids rely
 * on the count carrying across downloads.
 */
package com.brentvatne.offline_module

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import com.brentvatne.offline_module.download.model.LaminarDownloadService
import com.brentvatne.react.R
import com.brentvatne.testing.connectNetwork
import com.brentvatne.testing.contentServer
import com.brentvatne.testing.idleUntil
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaminarDownloadServiceTest {
    /**
     * Shared by the server, the notification shadow and every intent built below.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started as the test instance is built, and shut down after each test by stopServer.
     */
    private val server = contentServer()
    /**
     * The shadow keeps every notification posted, by id, so the test can read them back and reach
     * their PendingIntents.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @After
    fun stopServer() = server.shutdown()

    /**
     * The url serves as both the request id and its uri, which is why the completed notification's
     * VIDEO_DATA_DL extra equals the server url; the final true asks for a foreground start.
     */
    private fun addDownloadIntent(path: String) = server.url(path).toString().let { url ->
        DownloadService.buildAddDownloadIntent(app, LaminarDownloadService::class.java, DownloadRequest.Builder(url, Uri.parse(url)).build(), true)
    }

    /**
     * smallIcon is an Icon, and its resource id is what compares with the R.drawable constants.
     */
    private fun Notification.icon() = smallIcon.resId

    @Test
    fun showsProgressThenOneNotificationForEachFinishedDownload() {
        // Without a connected, validated network the download manager's network requirement would
        // hold the download back.
        connectNetwork(app)
        // startCommand takes flags 0 and start id 1, as the system would deliver the first intent.
        val controller = Robolectric.buildService(LaminarDownloadService::class.java, addDownloadIntent("/files/video.bin"))
            .create().startCommand(0, 1)
        val service = controller.get()

        // The first is shown with startForeground, its updates under the same id.
        idleUntil("the progress notification") {
            notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TITLE) == "Downloading 1 video"
        }
        // The foreground notification and its update under id 1 share the download icon.
        assertEquals(listOf(R.drawable.ic_download, R.drawable.ic_download),
            listOf(shadowOf(service).lastForegroundNotification.icon(), notifications.getNotification(1).icon()))
        idleUntil("the completed notification") { notifications.getNotification(2) != null }
        val done = notifications.getNotification(2)
        assertEquals(R.drawable.ic_done, done.icon())
        // The content intent carries the downloaded url and the notification's own id, 2 here.
        val extras = shadowOf(done.contentIntent).savedIntent.extras!!
        assertEquals(listOf(server.url("/files/video.bin").toString(), 2),
            listOf(extras.getString("VIDEO_DATA_DL"), extras.getInt("NOTIFICATION_ID_DL")))

        // A later completion leaves the earlier notification's intent working.
        controller.withIntent(addDownloadIntent("/files/second.bin")).startCommand(0, 2)
        idleUntil("the second completed notification") { notifications.getNotification(3) != null }
        // The earlier intent must stay uncancelled while the new one carries id 3.
        assertEquals(listOf(false, 3), listOf(shadowOf(done.contentIntent).isCanceled,
            shadowOf(notifications.getNotification(3).contentIntent).savedIntent.getIntExtra("NOTIFICATION_ID_DL", 0)))

        // The server answers 404 here, since the path is not under /files/.
        controller.withIntent(addDownloadIntent("/missing.bin")).startCommand(0, 3)
        // The failure gets twice the default 20-second wait.
        idleUntil("the failed notification", timeoutMs = 40_000) { notifications.getNotification(4) != null }
        assertEquals(R.drawable.ic_error, notifications.getNotification(4).icon())
    }
}

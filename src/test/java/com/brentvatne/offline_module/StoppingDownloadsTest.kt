/*
 * Checks ReactDownloadMethodManager's force-stop and stop-all calls against the shared download
 * manager. Downloads are queued by url, and a Downloader is registered for one of them in
 * ForceStopDownloadingHelper. The test then watches which downloads and registrations remain.
 * Force stop answers its promise true only for a url with a registered Downloader and removes that
 * download alone, while stop-all removes every download.
 */
package com.brentvatne.offline_module

import android.net.Uri
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.Downloader
import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.brentvatne.stubs.RecordingPromise
import com.brentvatne.testing.idleUntil
import com.google.android.exoplayer2.offline.DownloadRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoppingDownloadsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloadManager = DownloadManagerProvider.get(app)
    private val manager = ReactDownloadMethodManager.getSingletonInstance()

    /** Queued downloads of these urls, held by the paused manager. */
    private fun queue(vararg urls: String) {
        // Each request's id is its url, which ids() and getDownload look up.
        urls.forEach { downloadManager.addDownload(DownloadRequest.Builder(it, Uri.parse(it)).build()) }
        // addDownload is applied on the download manager's own thread, so the test waits until
        // every url shows up.
        idleUntil("the queued downloads") { ids().containsAll(urls.toList()) }
    }

    private fun ids() = downloadManager.currentDownloads.map { it.request.id }

    @Test
    fun forceStopStopsTheRegisteredDownloaderAndRemovesItsDownload() {
        queue("https://cdn.test/one.mpd", "https://cdn.test/two.mpd")
        // Only one.mpd gets a Downloader; two.mpd stays a plain queued download.
        ForceStopDownloadingHelper.addDownloader("https://cdn.test/one.mpd", Downloader())
        val promise = RecordingPromise()

        manager.foreStopDownloading("https://cdn.test/one.mpd", promise, app)

        assertEquals(true, promise.resolved)
        // Force stop both stops the Downloader and drops its registration.
        assertNull(ForceStopDownloadingHelper.getDownloader("https://cdn.test/one.mpd"))
        // The removal completes asynchronously, leaving just two.mpd.
        idleUntil("the removal") { ids() == listOf("https://cdn.test/two.mpd") }
        assertNull(downloadManager.downloadIndex.getDownload("https://cdn.test/one.mpd"))
    }

    @Test
    fun forceStopOfAnUnknownUrlAnswersFalseAndStopAllRemovesEverything() {
        queue("https://cdn.test/one.mpd", "https://cdn.test/two.mpd")
        ForceStopDownloadingHelper.addDownloader("https://cdn.test/two.mpd", Downloader())
        val promise = RecordingPromise()

        manager.foreStopDownloading("https://cdn.test/unknown.mpd", promise, app)
        // A null promise must not throw, and the unknown url leaves two.mpd's registration
        // untouched.
        manager.foreStopDownloading("https://cdn.test/unknown.mpd", null, app)
        assertEquals(false, promise.resolved)
        assertNotNull(ForceStopDownloadingHelper.getDownloader("https://cdn.test/two.mpd"))

        // stopAllDownloads removes the download that still has a registered Downloader too.
        manager.stopAllDownloads(app)
        idleUntil("every download removed") { ids().isEmpty() }
        assertNull(downloadManager.downloadIndex.getDownload("https://cdn.test/two.mpd"))
    }
}

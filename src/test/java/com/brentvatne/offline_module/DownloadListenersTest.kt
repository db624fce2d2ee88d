/*
 * Tests the listeners that Downloader attaches to the shared DownloadManager, run against a local
 * content server. CompletionListener stores a VideoDto row when its own url completes, and it
 * pauses downloads and sends a JS error when a requirement goes unmet. DownloadErrorListener sends
 * a networkError for its own failed url. Each listener removes its url's Downloader from
 * ForceStopDownloadingHelper, and the tests use that removal to see whether the listener acted.
 * The JSON mapping of DownloadErrorInfo is checked last.
 */
package com.brentvatne.offline_module

import android.net.Uri
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.CompletionListener
import com.brentvatne.offline_module.download.model.DownloadErrorListener
import com.brentvatne.offline_module.download.model.Downloader
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.offline_module.download.model.js_communication.DownloadErrorInfo
import com.brentvatne.offline_module.download.model.mappers.format_data.DownloadErrorInfoMapper
import com.brentvatne.stubs.RecordingReactContext
import com.brentvatne.testing.connectNetwork
import com.brentvatne.testing.contentServer
import com.brentvatne.testing.idleUntil
import com.brentvatne.testing.jsEvents
import com.brentvatne.testing.offMain
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.scheduler.Requirements
import com.squareup.moshi.JsonDataException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadListenersTest {
    private val app = RuntimeEnvironment.getApplication()
    private val context = RecordingReactContext(app)
    private val server = contentServer()
    /**
     * The network is connected before the manager is fetched.
     */
    private val downloadManager = connectNetwork(app).let { DownloadManagerProvider.get(app) }
    private val videoDao = VideoDatabase.get(app).videoDao()

    @After
    fun stopServer() = server.shutdown()

    private fun video(path: String) =
        VideoDto("{\"asset\":1}", server.url(path).toString(), "id$path", 800_000, null, "{\"root\":1}", "{\"image\":1}", "name$path")

    private fun download(url: String): Download? = downloadManager.downloadIndex.getDownload(url)

    /** Queues the url and resumes the manager, as Downloader does once the licence is there. */
    private fun startDownload(url: String) {
        // The downloads are resumed because earlier listener calls may have left the shared
        // manager paused.
        downloadManager.addDownload(DownloadRequest.Builder(url, Uri.parse(url)).build())
        downloadManager.resumeDownloads()
    }

    /**
     * jsEvents gathers events from every context, so they are filtered by assetId.
     */
    private fun errorEvents(assetId: String) = jsEvents("downloadError").map { it.toHashMap() }.filter { it["assetId"] == assetId }

    @Test
    fun completedDownloadOfItsUrlStoresTheVideo() {
        val video = video("/files/one.bin")
        val other = video("/files/other.bin")
        ForceStopDownloadingHelper.addDownloader(video.url, Downloader())
        ForceStopDownloadingHelper.addDownloader(other.url, Downloader())
        // Only the first video has a CompletionListener. It holds the licence key bytes 7 and 8,
        // one format JSON and the user id.
        downloadManager.addListener(CompletionListener(context, video, byteArrayOf(7, 8), listOf("{\"f\":1}"), "user-1"))

        startDownload(other.url)
        // The other url completes, but its Downloader stays registered, so the listener ignored
        // it.
        idleUntil("the other download") { download(other.url)?.state == Download.STATE_COMPLETED }
        assertNotNull(ForceStopDownloadingHelper.getDownloader(other.url))
        startDownload(video.url)
        // Removing the video's Downloader is the sign that its completion was handled.
        idleUntil("the stored video") { ForceStopDownloadingHelper.getDownloader(video.url) == null }

        val stored = offMain { videoDao.get(video.url) }!!
        // The stored row combines the VideoDto fields with the format list and user id given to
        // the listener.
        assertEquals(listOf(video.url, video.assetName, video.id, 800_000, listOf("{\"f\":1}"), "user-1", "{\"asset\":1}", "{\"root\":1}", "{\"image\":1}"),
            listOf(stored.url, stored.name, stored.id, stored.bitrate, stored.formatDataJsonList, stored.userId, stored.assetJson, stored.rootAssetJson, stored.image))
        assertArrayEquals(byteArrayOf(7, 8), stored.licenseKeyId)
        // No row was stored for the other url.
        assertNull(offMain { videoDao.get(other.url) })
        assertNotNull(ForceStopDownloadingHelper.getDownloader(other.url))
    }

    @Test
    fun unmetNetworkOrStorageRequirementPausesStopsAndTellsJs() {
        // Each pass pairs a requirement flag with the errorType that JS should receive for it.
        for ((requirement, errorType) in listOf(Requirements.NETWORK to "lostInternetConnection", Requirements.DEVICE_STORAGE_NOT_LOW to "memoryError")) {
            val video = video("/files/$errorType.bin")
            ForceStopDownloadingHelper.addDownloader(video.url, Downloader())
            // Downloads are resumed first, so the paused state checked below comes from the
            // listener.
            downloadManager.resumeDownloads()
            // Each pass starts as after a JS reload, with a new React context.
            val reloaded = RecordingReactContext(app)
            // The listener is called directly, with the given requirement reported as not met.
            CompletionListener(reloaded, video, byteArrayOf(1), emptyList(), "user-1")
                .onRequirementsStateChanged(downloadManager, downloadManager.requirements, requirement)

            // The listener pauses all downloads, removes this url's Downloader and sends one
            // downloadError carrying errorType, assetId and assetName. The event goes only to the
            // new context.
            assertTrue(downloadManager.downloadsPaused)
            assertNull(ForceStopDownloadingHelper.getDownloader(video.url))
            assertEquals(listOf(mapOf("errorType" to errorType, "assetId" to video.id, "assetName" to video.assetName)), errorEvents(video.id))
            assertEquals(listOf("downloadError"), reloaded.received)
        }
    }

    @Test
    fun failedDownloadPausesStopsAndSendsTheException() {
        // The missing path answers with an HTTP 404. Both videos get an error listener, but only
        // the first is started.
        val video = video("/missing.bin")
        val other = video("/files/queued.bin")
        for (each in listOf(video, other)) {
            ForceStopDownloadingHelper.addDownloader(each.url, Downloader())
            downloadManager.addListener(DownloadErrorListener(each.id, context, each.url, each.assetName))
        }

        startDownload(video.url)
        // The failure can take a while, so the wait is allowed up to 40 seconds.
        idleUntil("the failed download", timeoutMs = 40_000) { errorEvents(video.id).isNotEmpty() }

        val event = errorEvents(video.id).single()
        assertEquals(listOf("networkError", video.assetName), listOf(event["errorType"], event["assetName"]))
        // The message starts with the exception's toString, including the 404 response code.
        assertTrue(event["message"].toString(), event["message"].toString().startsWith(
            "com.google.android.exoplayer2.upstream.HttpDataSource\$InvalidResponseCodeException: Response code: 404, message: Response code: 404"))
        assertTrue(downloadManager.downloadsPaused)
        assertNull(ForceStopDownloadingHelper.getDownloader(video.url))
        // The listener for the queued video sends nothing and keeps its Downloader, so each
        // listener reacts only to its own url.
        assertEquals(emptyList<Any>(), errorEvents(other.id))
        assertNotNull(ForceStopDownloadingHelper.getDownloader(other.url))
    }

    @Test
    fun downloadErrorInfoRoundTripsThroughJsonAndNeedsEveryField() {
        val info = DownloadErrorInfo("memoryError", "asset-1", "First video")
        // An info object turned to JSON and mapped back equals the original.
        assertEquals(info, DownloadErrorInfoMapper.mapStringToDownloadErrorInfo(info.asJson()))
        assertThrows(JsonDataException::class.java) {
            // The mapper throws JsonDataException when a field is missing, here the asset name.
            DownloadErrorInfoMapper.mapStringToDownloadErrorInfo("""{"type":"memoryError","assetId":"asset-1"}""")
        }
    }
}

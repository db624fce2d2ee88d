/*
 * Tests Downloader and the format use cases against a local server that serves DASH manifests and
 * refuses licences. A refused licence resolves the promise with a message and queues nothing. A
 * manifest that fails after a licence is granted ends in a downloadError event. preparedHelper
 * gives GetFormatsToDownload a prepared DownloadHelper. Its chosen formats then go through the
 * JSON list use case and come back as StreamKeys.
 */
package com.brentvatne.offline_module

import android.os.Looper
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.Downloader
import com.brentvatne.offline_module.download.model.MediaItemFactory
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.offline_module.download.model.download.FormatData
import com.brentvatne.offline_module.download.model.use_case.GetFormatDataJsonListDependsOnFormatDataList
import com.brentvatne.offline_module.download.model.use_case.GetFormatsToDownload
import com.brentvatne.offline_module.download.model.use_case.GetStreamKeyListDependsOnFormatDataJson
import com.brentvatne.stubs.RecordingPromise
import com.brentvatne.stubs.RecordingReactContext
import com.brentvatne.testing.contentServer
import com.brentvatne.testing.idleUntil
import com.brentvatne.testing.jsEvents
import com.brentvatne.testing.offMain
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = contentServer()

    @After
    fun stopServer() = server.shutdown()

    /** A DownloadHelper prepared on the manifest as Downloader.downloadFile builds it. */
    private fun preparedHelper(url: String): DownloadHelper {
        val mediaItem = offMain { MediaItemFactory.buildMediaItem(app, url, false) }
        // Video size is capped at 1280x720 for track selection.
        val parameters = DefaultTrackSelector.ParametersBuilder(app).setMaxVideoSize(1280, 720).build()
        val helper = DownloadHelper.forMediaItem(mediaItem, parameters, DefaultRenderersFactory(app), DefaultHttpDataSource.Factory())
        var outcome: Any? = null
        helper.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) { outcome = true }
            override fun onPrepareError(helper: DownloadHelper, e: IOException) { outcome = e }
        })
        // prepare reports back through the callback, so the test idles until one of its two
        // methods has set outcome.
        idleUntil("DownloadHelper.prepare") { outcome != null }
        // A preparation error fails the test here, with the IOException shown as the actual value.
        assertEquals(true, outcome)
        return helper
    }

    /**
     * The short form is type, then period, group and track index, then bitrate.
     */
    private fun FormatData.short() = "$type $periodIndex/$groupIndex/$trackIndex $bitrate"

    @Test
    fun refusedLicenceResolvesWithTheMessageAndQueuesNothing() {
        val url = server.url("/v/manifest.mpd?token=t").toString()
        val video = VideoDto("{}", url, "asset-1", 800_000, null, null, null, "First video")
        val promise = RecordingPromise()

        // The licence server url is passed, but the DRM session fails first.
        offMain { Downloader().downloadAsset(RecordingReactContext(app), video, server.url("/licence").toString(), "user-1", promise) }

        // A refused licence resolves the promise instead of rejecting it, and the message names
        // the manifest url.
        assertEquals("licenseKey is null, we can't download license for asset $url", promise.resolved)
        // Only the manifest was requested from the server, and the licence url never received a
        // request.
        assertEquals(listOf("/v/manifest.mpd?token=t"), List(server.requestCount) { server.takeRequest().path })
        // The failure is logged once under offline_download, and the log mentions the DrmSession.
        assertTrue(ShadowLog.getLogsForTag("offline_download").single().msg.contains("DrmSession"))
        // Nothing was added to the download index and no service was started.
        assertNull(DownloadManagerProvider.get(app).downloadIndex.getDownload(url))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun failedPreparationAfterTheLicenceTellsJs() {
        val context = RecordingReactContext(app)
        val video = VideoDto("{}", server.url("/v/missing.mpd").toString(), "asset-2", 800_000, null, null, null, "Second video")
        // The DRM refuses every licence here, so the step that follows one is called as downloadAsset calls it.
        val downloadFile = Downloader::class.java.getDeclaredMethod("downloadFile",
            ReactContext::class.java, VideoDto::class.java, ByteArray::class.java, String::class.java).apply { isAccessible = true }
        offMain { downloadFile.invoke(Downloader(), context, video, byteArrayOf(1), "user-1") }

        // The manifest's retries wait on the clock, which moves a second a turn here.
        idleUntil("the error event") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); context.received.isNotEmpty() }
        val event = jsEvents("downloadError").single().toHashMap()
        // The event carries networkError with the asset's id and name. Its message includes the
        // 404 from the missing manifest.
        assertEquals(listOf("networkError", "asset-2", "Second video"), listOf(event["errorType"], event["assetId"], event["assetName"]))
        assertTrue(event["message"].toString(), event["message"].toString().contains("Response code: 404"))
    }

    @Test
    fun choosesTheNearestVideoAndEveryNamedAudioAndText() {
        val helper = preparedHelper(server.url("/v/manifest.mpd").toString())

        // With a target of 800_000 the video track at 400000 is picked. The audio and subtitle
        // tracks come from groups 1 and 3, and group 2 is left out.
        val formats = GetFormatsToDownload()(800_000, helper)
        assertEquals(listOf("Video 0/0/0 400000", "Audio 0/1/0 128000", "Subtitles 0/3/0 256"), formats.map { it.short() })
        // A target of 2_000_000 picks the video track at 2500000 instead.
        assertEquals("Video 0/0/2 2500000", GetFormatsToDownload()(2_000_000, helper).first().short())

        val json = GetFormatDataJsonListDependsOnFormatDataList()(formats)
        val other = """{"periodIndex":0,"groupIndex":2,"trackIndex":0,"bitrate":96000,"width":-1,"height":-1,"type":"Other"}"""
        // The "Other" entry and the malformed line give no StreamKey, so only the three chosen
        // formats come back.
        assertEquals(listOf(StreamKey(0, 0, 0), StreamKey(0, 1, 0), StreamKey(0, 3, 0)),
            GetStreamKeyListDependsOnFormatDataJson()(json + other + "{not json"))
    }

    @Test
    fun aManifestWithoutTracksGivesNothingToDownload() {
        // A manifest with no tracks gives an empty list instead of an error.
        assertEquals(emptyList<FormatData>(), GetFormatsToDownload()(800_000, preparedHelper(server.url("/v/empty.mpd").toString())))
    }
}

/*
 * Checks the Video DAO's storage, the media item MediaItemFactory builds from a stored row, and
 * what the error tracker reports for it. It also checks that PlayerOfflineLicenseHelper emits a
 * licence-expired event only once. Emitted events reach the assertions through
 * RecordingReactContext's shared record, read by jsEvents. Database calls run through offMain, off
 * the main thread.
 */
package com.brentvatne.offline_module

import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.exoplayer.license.PlayerOfflineLicenseHelper
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.MediaItemFactory
import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.offline_module.download.model.extension_functions.toVideoDto
import com.brentvatne.stubs.RecordingReactContext
import com.brentvatne.testing.idleUntil
import com.brentvatne.testing.jsEvents
import com.brentvatne.testing.maps
import com.brentvatne.testing.offMain
import com.brentvatne.testing.storedVideo
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.drm.DrmSession
import com.google.android.exoplayer2.offline.StreamKey
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class StoredVideosTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Events sent through this context are recorded for jsEvents to read.
     */
    private val context = RecordingReactContext(app)
    private val videoDao = VideoDatabase.get(app).videoDao()

    /**
     * Every field in order, with licenseKeyId as a List, since arrays compare by identity and
     * lists by content.
     */
    private fun Video.columns() = listOf(url, name, id, licenseKeyId.toList(), expirationDate, downloadDate, renewalJobId,
        terminationJobId, bitrate, formatDataJsonList, userId, assetJson, rootAssetJson, image, description)

    /** The urls of this test's rows: the other tests of the class share the database. */
    private fun List<Video>.mine() = map { it.url }.filter { it.startsWith("https://db.test/") }.toSet()

    @Test
    fun storesVideosByUrlAndDeletesByUrlOrId() = offMain {
        val first = storedVideo("https://db.test/1.mpd", id = "a")
        videoDao.insert(storedVideo("https://db.test/1.mpd", id = "old"))
        videoDao.insert(first)
        videoDao.insert(storedVideo("https://db.test/2.mpd", id = "a", userId = "user-2"))
        videoDao.insert(storedVideo("https://db.test/3.mpd", id = "b"))

        assertEquals(first.columns(), videoDao["https://db.test/1.mpd"]!!.columns())
        assertEquals(setOf("https://db.test/1.mpd", "https://db.test/2.mpd", "https://db.test/3.mpd"), videoDao.listAll().mine())
        assertEquals(setOf("https://db.test/1.mpd", "https://db.test/3.mpd"), videoDao.listAllForUserWithId("user-1").mine())
        first.bitrate = 5
        first.formatDataJsonList = emptyList()
        videoDao.update(first)
        assertEquals(listOf(5, emptyList<String>()), videoDao["https://db.test/1.mpd"]!!.let { listOf(it.bitrate, it.formatDataJsonList) })
        // The DTO takes the asset JSON, url, id, updated bitrate, root asset JSON and name, with
        // null in two positions.
        assertEquals(VideoDto("{\"asset\":1}", first.url, "a", 5, null, "{\"root\":1}", null, first.name), first.toVideoDto())

        videoDao.deleteByUrl("https://db.test/3.mpd")
        assertNull(videoDao["https://db.test/3.mpd"])
        // Both remaining rows have id "a", so the test's set ends empty.
        videoDao.deleteById("a")
        assertEquals(emptySet<String>(), videoDao.listAll().mine())
    }

    @Test
    fun mediaItemCarriesTheStoredLicenceAndTracksAndTellsTheTracker() {
        val video = storedVideo("https://cdn.test/media.mpd")
        offMain { videoDao.insert(video) }
        val tracking = ExoErrorTrackingHelper.getInstance(context = context)

        // With true, the item gets Widevine, multi-session DRM whose keySetId is the stored
        // licence key.
        val drm = offMain { MediaItemFactory.buildMediaItem(app, video.url, true, tracking) }.localConfiguration!!
        assertEquals(listOf(C.WIDEVINE_UUID, true), listOf(drm.drmConfiguration!!.scheme, drm.drmConfiguration!!.multiSession))
        assertArrayEquals(video.licenseKeyId, drm.drmConfiguration!!.keySetId)
        // The format entries become stream keys (periodIndex, groupIndex, trackIndex): (0,0,1) for
        // the video track and (0,1,0) for the audio track.
        assertEquals(listOf(StreamKey(0, 0, 1), StreamKey(0, 1, 0)), drm.streamKeys)
        // With false, no stream keys are taken from the stored formats.
        assertEquals(emptyList<StreamKey>(), offMain { MediaItemFactory.buildMediaItem(app, video.url, false) }.localConfiguration!!.streamKeys)
        val unknown = offMain { MediaItemFactory.buildMediaItem(app, "https://cdn.test/unknown.mpd", true) }.localConfiguration!!
        // An unknown url still gets a DRM configuration, but with no key set id and no stream
        // keys.
        assertEquals(listOf(null, emptyList<StreamKey>()), listOf(unknown.drmConfiguration!!.keySetId, unknown.streamKeys))

        tracking.onError(IOException("decrypt"), 0, false, "", PlaybackParameters.DEFAULT)
        // static_info is an array of one-key maps; folding merges them into one lookup.
        val static = jsEvents("player_error_emitter").last().maps("static_info").fold(emptyMap<String, Any?>()) { all, it -> all + it }
        // The dates come back as Date.toString of the stored values.
        assertEquals(listOf(video.downloadDate.toString(), video.expirationDate.toString(), "drmSessionException"),
            listOf(static["download_date"], static["expiration_date"], static["is_license_expired"]))
    }

    @Test
    fun expiredOfflineLicenceIsReportedOnce() {
        val video = storedVideo("https://cdn.test/expired.mpd", id = "expired-asset")
        offMain { videoDao.insert(video) }
        // This DRM error is the only one the reporting case below uses.
        val drmError = DrmSession.DrmSessionException(IllegalStateException("expired"), 6004)
        fun expiredEvents() = jsEvents("downloadError").map { it.toHashMap() }.filter { it["errorType"] == "licenseExpired" }

        // Each of the next five calls changes one input from the reporting case (the flag false, a
        // non-DRM error, a null url, no error, an unknown url), and none may emit.
        PlayerOfflineLicenseHelper(context).checkIfLicenseExpired(false, video.url, drmError)
        PlayerOfflineLicenseHelper(context).checkIfLicenseExpired(true, video.url, IOException("network"))
        PlayerOfflineLicenseHelper(context).checkIfLicenseExpired(true, null, drmError)
        PlayerOfflineLicenseHelper(context).checkIfLicenseExpired(true, video.url, null)
        PlayerOfflineLicenseHelper(context).checkIfLicenseExpired(true, "https://cdn.test/unknown.mpd", drmError)
        val helper = PlayerOfflineLicenseHelper(context)
        helper.checkIfLicenseExpired(true, video.url, drmError)
        // The same helper called twice emits once.
        helper.checkIfLicenseExpired(true, video.url, drmError)

        idleUntil("the expiry event") { expiredEvents().isNotEmpty() }
        // Leaves time for a late duplicate to arrive before asserting there is exactly one.
        Thread.sleep(300)
        assertEquals(listOf(mapOf("errorType" to "licenseExpired", "assetId" to "expired-asset", "assetName" to video.name)), expiredEvents())
        // No other kind of downloadError is emitted.
        assertTrue(jsEvents("downloadError").all { it.getString("errorType") == "licenseExpired" })
    }
}

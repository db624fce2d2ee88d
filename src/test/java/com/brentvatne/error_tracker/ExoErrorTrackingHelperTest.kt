/*
 * Tests ExoErrorTrackingHelper.onError. It builds a JS event from the error, a static_info list of
 * single-entry maps, the order_info history of player events and the custom tags, and it sends
 * only the first error of each exception type. reportError checks that onError's boolean matches
 * whether an event actually reached jsEvents. Session time is advanced by idling the Robolectric
 * main looper, and the history is capped at Constant.TRACK_ERROR_LIMIT entries. A helper made
 * again with a new React context sends its reports to that context.
 */
package com.brentvatne.error_tracker

import android.net.Uri
import android.os.Looper
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.brentvatne.error_tracker.exo_tracker.Constant
import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter.PlayerEventEmitter
import com.brentvatne.stubs.RecordingReactContext
import com.brentvatne.testing.jsEvents
import com.brentvatne.testing.maps
import com.facebook.react.bridge.ReadableMap
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.MimeTypes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExoErrorTrackingHelperTest {
    private val context = RecordingReactContext(RuntimeEnvironment.getApplication())
    /**
     * The helper is taken through getInstance with the recording context, so emitted events can be
     * read back through jsEvents.
     */
    private val helper = ExoErrorTrackingHelper.getInstance(context = context)
    private val playback = PlaybackParameters(1.5f)

    private fun reports(): List<ReadableMap> = jsEvents(PlayerEventEmitter.EMITTER_NAME)

    /**
     * Each call reports 125_000 ms as the video position, online as true, a fixed React message
     * and the 1.5x playback parameters.
     */
    private fun reportError(error: Throwable): ReadableMap? {
        val before = reports().size
        val sent = helper.onError(error, 125_000, true, "react message", playback)
        val after = reports()
        // The boolean onError returns must be true exactly when one new event was emitted.
        assertEquals(sent, after.size == before + 1)
        return if (sent) after.last() else null
    }

    /**
     * static_info arrives as a list of one-entry maps and is folded into a single map. A key that
     * appeared twice would keep its later value.
     */
    private fun ReadableMap.staticInfo(): Map<String, Any?> = maps("static_info").fold(emptyMap()) { all, it -> all + it }

    /** order_info as "key=value", the "(HH:mm:ss): " of each key dropped. */
    private fun ReadableMap.orderInfo(): List<String> = maps("order_info").map {
        val (key, value) = it.entries.single()
        // Strips the " (HH:mm:ss): " suffix so entries can be compared without the clock.
        key.replace(Regex(" \\(\\d\\d:\\d\\d:\\d\\d\\): $"), "") + "=" + value
    }

    @Test
    fun reportsAnErrorOnceForEachErrorType() {
        helper.addCustomErrorData(mapOf("user" to "u1"))
        val report = reportError(IOException("timeout"))!!

        // error holds the throwable's toString, with the fully qualified class name.
        assertEquals("java.io.IOException: timeout", report.getString("error"))
        assertEquals("playback_error", report.getString("error_type"))
        val static = report.staticInfo()
        // static_info carries exactly the keys in Constant.additionalDataKeys, no more and no
        // fewer.
        assertEquals(Constant.additionalDataKeys.toSet(), static.keys)
        // 125_000 ms reads as "2m": whole minutes, with the 5 seconds dropped.
        assertEquals("2m", static["video_position"])
        assertEquals("true", static["is_online"])
        assertEquals("timeout", static["error_message"])
        assertEquals("react message", static["error_string"])
        assertEquals(playback.toString(), static["playback_parameters"])
        // The looper has not moved, so the session reads "0 m". This value has a space before the
        // unit, unlike video_position.
        assertEquals("0 m", static["session_duration"])
        // License fields that were never set read "not_set" here.
        assertEquals("not_set", static["license_remaining_sec_1"])
        assertEquals("not_set", static["is_license_expired"])
        assertEquals(listOf("on_thrown_error=java.io.IOException: timeout"), report.orderInfo())
        assertEquals(mapOf("user" to "u1"), report.getMap("tags")!!.toHashMap())

        // A second IOException is the same type as the first, so onError returns false and sends
        // nothing.
        assertEquals(null, reportError(IOException("another timeout")))
        // IllegalStateException is a new type, so it is reported.
        assertEquals("java.lang.IllegalStateException: codec", reportError(IllegalStateException("codec"))!!.getString("error"))
    }

    @Test
    fun clearingDropsTagsAndValuesAndSessionTimeCountsMinutes() {
        helper.addCustomErrorData(mapOf("user" to "u1"))
        helper.rememberIsLicenseExpired("no")
        helper.onSeek("forward", 60_000)
        // 120 idle seconds on the main looper make the session read "2 m".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals("2 m", reportError(IOException("first"))!!.staticInfo()["session_duration"])

        helper.clearCustomErrorData()
        // clearCustomErrorData drops the tags. clearData resets the tracked values and the history
        // and leaves the session unset.
        helper.clearData()
        // A different exception type is needed here because IOException was already reported
        // above.
        val report = reportError(IllegalStateException("second"))!!
        assertEquals(emptyMap<String, Any?>(), report.getMap("tags")!!.toHashMap())
        assertEquals("not set", report.staticInfo()["is_license_expired"])
        assertEquals("not set", report.staticInfo()["session_duration"])
        assertEquals(listOf("on_thrown_error=java.lang.IllegalStateException: second"), report.orderInfo())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // 60 seconds after the cleared report the session reads "1 m", so session time counts
        // again after clearData.
        assertEquals("1 m", reportError(ArithmeticException("third"))!!.staticInfo()["session_duration"])
    }

    @Test
    fun aReplacingHelperAfterAReloadReportsToTheNewContextWithItsOwnSessionTime() {
        val tracker = OrderDataTrackerService.getInstance()
        // The first helper is made with the original context, and 150 seconds then pass for it.
        ExoErrorTrackingHelper.getInstance(tracker, context)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(150))
        val reloaded = RecordingReactContext(RuntimeEnvironment.getApplication())
        // getInstance with a new context replaces the helper. Its session time starts here, so
        // only the 90 seconds that follow count: 90 / 60 gives "1 m", not the 4 minutes since the
        // first helper.
        val replacement = ExoErrorTrackingHelper.getInstance(tracker, reloaded)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))

        assertTrue(replacement.onError(IOException("timeout"), 0, true, "react message", playback))
        // The report goes only to the reloaded context.
        assertEquals(listOf(PlayerEventEmitter.EMITTER_NAME), reloaded.received)
        assertEquals("1 m", reports().last().staticInfo()["session_duration"])
    }

    @Test
    fun reportCarriesThePlaybackHistoryOldestFirst() {
        val video = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(1280).setHeight(720).build()
        val audio = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage("en").build()
        // The last argument is the total buffered duration of 4000. It appears below as "4000m".
        val eventTime = AnalyticsListener.EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 4000)
        val headers = linkedMapOf(
            "Status" to listOf("HTTP/1.1 404"), "Length" to listOf("12345"), "Code" to listOf("200", "abc"))
        // The load lasted 250 ms. The expected url has its query string removed.
        val load = LoadEventInfo(1, DataSpec(Uri.EMPTY), Uri.parse("https://cdn.test/v/a.mpd?token=secret"), headers, 0, 250, 10)

        // Positions are in milliseconds and print as whole minutes: 90_000 gives 1m, 120_000 gives
        // 2m and 180_000 gives 3m.
        helper.onSeek("forward", 90_000)
        helper.onVideoStop(120_000)
        helper.onVideoResumed(180_000)
        helper.onPlayerStateChange("buffering")
        // A quality change is recorded under on_video_size_change.
        helper.onQualityChange("720p")
        helper.onNewVideoFormat(video)
        helper.onNewAudioFormat(audio)
        helper.onNewSubtitlesFormat(null)
        helper.onNewPlayerRequest(eventTime, load, MediaLoadData(C.DATA_TYPE_MANIFEST))
        helper.onRequestFailed(eventTime, load, MediaLoadData(C.DATA_TYPE_MEDIA), IOException("reset"), false)
        val report = reportError(IOException("timeout"))!!

        // The history lists events oldest first and ends with the thrown error. The failed-request
        // entry spells some of its keys with a space before "=".
        assertEquals(listOf(
            "on_seek={to_position=1m, direction=forward}",
            "on_video_stop=2m",
            "on_video_resumed=3m",
            "on_player_state_change=buffering",
            "on_video_size_change=720p",
            "on_new_video_format=$video",
            "on_new_audio_format=$audio",
            "on_new_subtitles_format=null",
            "on_player_request={url=https://cdn.test/v/a.mpd, responseHeaders={Status=HTTP/1.1 404, Code=200}, " +
                "loadDuration=250ms, totalBufferedDuration=4000m}",
            "on_player_request_failed={url=https://cdn.test/v/a.mpd, responseHeaders={Status=HTTP/1.1 404, Code=200}, " +
                "loadDuration =250ms, exception =class: java.io.IOException: reset message: reset, wasCanceled=false, " +
                "totalBufferedDuration=4000m}",
            "on_thrown_error=java.io.IOException: timeout"), report.orderInfo())
        val static = report.staticInfo()
        // static_info also holds the last video, audio and subtitle formats as text, and the null
        // subtitle format as "null".
        assertEquals(listOf(video.toString(), audio.toString(), "null"),
            listOf(static["video_format"], static["audio_format"], static["subtitles_format"]))
    }

    @Test
    fun historyKeepsTheLast30Entries() {
        // 35 state changes plus the error make 36 entries. With a cap of 30 the oldest six are
        // dropped, so the history starts at state 6.
        repeat(35) { helper.onPlayerStateChange("state $it") }
        val order = reportError(IOException("timeout"))!!.orderInfo()
        assertEquals(Constant.TRACK_ERROR_LIMIT, order.size)
        assertEquals("on_player_state_change=state 6", order.first())
        assertEquals("on_thrown_error=java.io.IOException: timeout", order.last())
    }

    @Test
    fun initializationErrorCarriesTypeMessageAndPlace() {
        // Initialization errors go through the same emitter name. Unlike onError, they use the
        // class's simple name and add the place where the error happened.
        PlayerEventEmitter.getSingletonInstance(context).emitInitializationPlayerError(IllegalStateException("no codec"), "prepare")
        val event = reports().last().toHashMap()
        assertEquals(mapOf("error_type" to "player_initialization_error", "error" to "IllegalStateException: no codec",
            "error_place" to "prepare"), event)
    }
}

/*
 * Adapts ExoPlayer analytics callbacks, player state and license details into calls on an
 * ExoErrorTracker, turning millisecond positions into minutes and URIs, headers, formats and dates
 * into strings. Construction goes only through Factory.getInstance, which stops the previous
 * helper's TaskLooper before building a new one. Each new helper's init resets the remembered
 * fields and starts a session counter that ticks once per period. The count lives in
 * sessionDuration and is pushed to the tracker on every tick, and clearData wipes the tracker and
 * zeroes the count.
 */
package com.brentvatne.error_tracker.exo_tracker.util

import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.mirelor.tv.player.ui.helpers.use_case.GetPotentialCodeResponse
import com.mirelor.tv.player.ui.helpers.use_case.GetUriWithoutParams
import java.io.IOException
import java.util.Date

class ExoErrorTrackingHelper private constructor(
    private val exoTracker: ExoErrorTracker,
    private val getUriWithoutParams: GetUriWithoutParams,
    private val getPotentialCodeResponse: GetPotentialCodeResponse,
) {
    /**
     * Fires every SESSION_UPDATE_PERIOD ms on the main looper, so sessionDuration counts whole
     * elapsed periods, one per minute with 60000, until getInstance builds the next helper.
     */
    private val taskLooper = TaskLooper(SESSION_UPDATE_PERIOD) { onSessionDurationUpdate() }

    /**
     * Number of timer ticks since this helper was built or last cleared; each tick sends the new
     * total to the tracker.
     */
    private var sessionDuration = 0L

    /**
     * Runs after taskLooper and sessionDuration are initialized only because they are declared
     * above it, so moving this block up would touch them before they are set. Every license and
     * date field starts as the not_set placeholder, and the looper starts last, so its first tick
     * comes one full period after construction.
     */
    init {
        exoTracker.rememberSessionDuration(sessionDuration)
        exoTracker.rememberLicenseRemainingTime1(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberLicenseRemainingTime2(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberIsLicenseExpired(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberExpirationDate(DEFAULT_REMEMBER_DATA)
        exoTracker.rememberDownloadDate(DEFAULT_REMEMBER_DATA)
        taskLooper.start()
    }

    fun addCustomErrorData(tagMap: Map<String, String>) {
        exoTracker.rememberTags(tagMap)
    }

    fun clearCustomErrorData() {
        exoTracker.clearRememberedTags()
    }

    fun rememberLicenseRemainingTime1(time1: String) {
        exoTracker.rememberLicenseRemainingTime1(time1)
    }

    fun rememberLicenseRemainingTime2(time2: String) {
        exoTracker.rememberLicenseRemainingTime2(time2)
    }

    fun rememberIsLicenseExpired(value: String) {
        exoTracker.rememberIsLicenseExpired(value)
    }

    fun rememberDownloadDate(downloadDate: Date) {
        // Stored as Date.toString text, which uses the JVM default time zone.
        exoTracker.rememberDownloadDate(downloadDate.toString())
    }

    fun rememberExpirationDate(downloadDate: Date) {
        exoTracker.rememberExpirationDate(downloadDate.toString())
    }

    fun rememberPlayerState(state: String) {
        exoTracker.rememberPlayerState(state)
    }

    /**
     * Returns whatever trackError returns. The position is converted with millisecondsToMinutes,
     * and the playback parameters are passed as their toString text.
     */
    fun onError(
        throwable: Throwable,
        playerPosition: Long,
        isOnline: Boolean,
        reactMessage: String,
        playbackParameters: PlaybackParameters,
    ): Boolean {
        val positionMinutes = playerPosition.millisecondsToMinutes()
        return exoTracker.trackError(
            throwable,
            positionMinutes,
            reactMessage,
            isOnline,
            playbackParameters.toString()
        )
    }

    fun clearData() {
        exoTracker.clearAllData()
        // The looper keeps running, so counting restarts at 1 on the next tick, which can come
        // sooner than a full period after the clear.
        sessionDuration = 0L
    }

    /**
     * Called by taskLooper once per period. For example, after three ticks with the 60000 ms
     * period, sessionDuration is 3 and the tracker holds 3. Any extra outside call also adds one.
     */
    fun onSessionDurationUpdate() {
        sessionDuration += 1L
        exoTracker.rememberSessionDuration(sessionDuration)
    }

    fun onQualityChange(quality: String) {
        exoTracker.onQualityChange(quality = quality)
    }

    fun onNewPlayerRequest(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
    ) {
        // Query parameters are stripped from the URI, and a response code is looked up from the
        // response headers. The load time and the total buffered duration are both sent as
        // millisecond strings.
        exoTracker.onNewPlayerRequest(
            getUriWithoutParams(loadEventInfo.uri),
            getPotentialCodeResponse(loadEventInfo.responseHeaders),
            loadEventInfo.loadDurationMs.toString(),
            eventTime.totalBufferedDurationMs.toString()
        )
    }

    fun onRequestFailed(
        eventTime: AnalyticsListener.EventTime,
        loadEventInfo: LoadEventInfo,
        mediaLoadData: MediaLoadData,
        error: IOException,
        wasCanceled: Boolean,
    ) {
        // The error text joins the exception's toString with its message, so a missing message
        // appears as the text null.
        exoTracker.onRequestFailed(
            getUriWithoutParams(loadEventInfo.uri),
            getPotentialCodeResponse(loadEventInfo.responseHeaders),
            loadEventInfo.loadDurationMs.toString(),
            "class: $error message: ${error.message}",
            wasCanceled,
            eventTime.totalBufferedDurationMs.toString()
        )
    }

    fun onSeek(direction: String, time: Long) {
        exoTracker.onSeek(direction, time.millisecondsToMinutes())
    }

    fun onVideoStop(time: Long) {
        exoTracker.onVideoStop(time.millisecondsToMinutes())
    }

    fun onVideoResumed(time: Long) {
        exoTracker.onVideoResumed(time.millisecondsToMinutes())
    }

    fun onPlayerStateChange(state: String) {
        exoTracker.onPlayerStateChange(state)
    }

    /**
     * A null format becomes the text null through Kotlin's nullable toString. The same string is
     * both stored as the current format and reported as a change.
     */
    fun onNewAudioFormat(format: Format?) {
        exoTracker.rememberAudioFormat(format = format.toString())
        exoTracker.onNewAudioFormat(format = format.toString())
    }

    fun onNewSubtitlesFormat(format: Format?) {
        exoTracker.rememberSubtitlesFormat(format = format.toString())
        exoTracker.onNewSubtitlesFormat(format = format.toString())
    }

    fun onNewVideoFormat(format: Format?) {
        exoTracker.rememberVideoFormat(format = format.toString())
        exoTracker.onNewVideoFormat(format = format.toString())
    }

    companion object Factory {
        const val SESSION_UPDATE_PERIOD = 60000L
        /**
         * Holds only the latest helper built by getInstance, and is used solely to stop its timer
         * on the next call.
         */
        private var current: ExoErrorTrackingHelper? = null

        fun getInstance(
            orderDataTrackerService: OrderDataTrackerService? = null,
            context: ReactContext
        ): ExoErrorTrackingHelper {
            // A caller-supplied OrderDataTrackerService takes priority; if it is null the shared
            // getInstance() is used. The helper it replaces stops counting its session.
            current?.taskLooper?.stop()
            // current is assigned only after construction. The new helper's init therefore runs,
            // starting its own looper and resetting fields on its new tracker, while current still
            // points at the already stopped helper.
            return ExoErrorTrackingHelper(
                exoTracker = ExoErrorTracker.newInstance(
                    dataTrackerService = orderDataTrackerService ?: OrderDataTrackerService.getInstance(),
                    context = context
                ),
                getUriWithoutParams = GetUriWithoutParams(),
                getPotentialCodeResponse = GetPotentialCodeResponse(),
            ).also { current = it }
        }

        private const val DEFAULT_REMEMBER_DATA = "not_set"
    }
}

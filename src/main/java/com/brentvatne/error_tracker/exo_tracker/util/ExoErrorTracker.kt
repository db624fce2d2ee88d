/*
 * Collects playback context for a video player and sends a chosen error, with that context,
 * through PlayerEventEmitter. The data goes to the OrderDataTrackerService in two forms. The
 * remember* methods set keyed additional values, and the on* methods add entries to an ordered
 * trail of events. trackError first checks how many times the error's simpleName key was already
 * sent. It then writes the final context into the service, records the send, and emits the
 * formatted additional and order data along with the tags set through rememberTags. The stack
 * limit and key registration in init run before any data is written.
 */
package com.brentvatne.error_tracker.exo_tracker.util

import android.util.Log

import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataTrackerService
import com.brentvatne.error_tracker.data_tracker.util.formaters.order_data.AdditionalDataFormatter
import com.brentvatne.error_tracker.data_tracker.util.formaters.order_data.OrderDataFormatter
import com.brentvatne.error_tracker.exo_tracker.Constant
import com.brentvatne.error_tracker.exo_tracker.use_cases.CanSendError
import com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter.PlayerEventEmitter
import com.facebook.react.bridge.ReactContext

import io.sentry.SentryEvent

/**
 * Save specific data, that can happen during video playback
 * and send specific error with that attached
 * for debagable situations.
 */
internal class ExoErrorTracker(
    private val dataTrackerService: OrderDataTrackerService,
    private val canSendError: CanSendError,
    private val eventEmitter: PlayerEventEmitter
) {

    //<editor-fold desc="Factory">
    companion object Factory {
        /**
         * Builds a tracker with a fresh CanSendError, which holds no state of its own. It also
         * uses the emitter that PlayerEventEmitter.getSingletonInstance returns for the given
         * context.
         */
        fun newInstance(
            dataTrackerService: OrderDataTrackerService,
            context: ReactContext
        ): ExoErrorTracker {
            return ExoErrorTracker(
                dataTrackerService,
                CanSendError(),
                PlayerEventEmitter.getSingletonInstance(context)
            )
        }
    }
    //</editor-fold>

    //<editor-fold desc="Vars">
    // tags that was set by hand from user
    private val rememberedTags: HashMap<String, String> = HashMap()

    // all error types that was sent
    private val sendErrors: HashMap<String, Int> = hashMapOf()
    //</editor-fold>

    //<editor-fold desc="Starting logic">
    init {
        // Caps the order-data stack at TRACK_ERROR_LIMIT (30) before anything is added to it.
        dataTrackerService.setMaxStackSize(Constant.TRACK_ERROR_LIMIT)
        // Registers each of the 15 keys in Constant.additionalDataKeys with the service;
        // clearAllData repeats this step.
        registerAdditionalKeys()
    }
    //</editor-fold>

    //<editor-fold desc="Revarious logic">
    fun clearAllData() {
        dataTrackerService.clearAllData()
        // Repeats the init registration after clearing, so the keys registered at construction are
        // applied again.
        registerAdditionalKeys()
    }

    /**
     * Emits the error with the tracked data
     * and returns if error is considered sent
     */
    fun trackError(
        error: Throwable,
        videoPosition: Long,
        reactMessage: String,
        isOnline: Boolean,
        playbackParameters: String
    ): Boolean {

        // With MAX_SEND_ERROR_OF_ONE_TYPE = 1, each simpleName key is sent once. The first error
        // finds no count (null) and passes, and saveSendErrorToHistory then stores 1. A later
        // error with the same key fails 1 < 1 and returns false, with nothing recorded or emitted.
        if (!canSendError(sendErrors, error, Constant.MAX_SEND_ERROR_OF_ONE_TYPE)) return false

        // save what currently user see
        rememberPlaybackParameters(playbackParameters)
        // These context values are written to the service before getAdditionalData is read below,
        // so the emitted payload carries these current values.
        rememberVideoPosition(videoPosition)
        rememberReactMessage(reactMessage)
        isOnline(isOnline)

        // save thrown error
        rememberThrownError(error.toString())
        // A null message is stored as an empty string. The error's toString goes into the order
        // trail, while its message goes into the additional data.
        rememberErrorMessage(error.message ?: "")

        // The count is recorded before emitting, so the error counts as sent even though the
        // emitter's result is not checked.
        saveSendErrorToHistory(error)

        // send error
        sendErrorToSentry(
            error,
            dataTrackerService.getAdditionalData(AdditionalDataFormatter()),
            dataTrackerService.getOrderData(OrderDataFormatter())
        )
        // Returns true once the error is emitted; the Boolean that rememberThrownError returns is
        // ignored here.
        return true
    }

    private fun registerAdditionalKeys() {
        Constant.additionalDataKeys.forEach {
            dataTrackerService.registerAdditionalDataKey(it)
        }
    }

    private fun saveSendErrorToHistory(throwable: Throwable) {
        // The first occurrence of a key stores 1 and later ones increment it, e.g. 1 becomes 2.
        // With the current limit of 1, trackError never reaches the increment, because its gate
        // rejects repeats.
        val item = throwable.simpleName()

        if (sendErrors.containsKey(item)) {
            sendErrors[item]?.let { sendErrors[item] = it + 1 }
        } else sendErrors[item] = 1
    }

    private fun sendErrorToSentry(
        throwable: Throwable,
        additionalData: List<Map<String, String>>,
        orderDataItems: List<Map<String, String>>
    ) {
        // Logs the full payload at debug level under the exo_error_tracker tag before emitting.
        Log.d(Constant.TAG, "track error with additional data: $additionalData \n\n orderData: $orderDataItems")
        // The emitter receives the error's toString, both formatted lists and the rememberedTags
        // map itself. Tags set via rememberTags therefore stay attached to every later error until
        // clearRememberedTags runs.
        eventEmitter.emitPlayerError(
            throwable.toString(),
            additionalData,
            orderDataItems,
            rememberedTags
        )
    }

    private fun addTagMapWithTrackedDataToEvent(
        event: SentryEvent,
        additionalData: List<Map<String, String>>
    ) {

        Constant.eventTags.forEach { tagName ->
            val keyValue = extractKeyValueFromListMap(tagName, additionalData) ?: return@forEach
            event.setTag(tagName, keyValue)
        }

    }

    private fun extractKeyValueFromListMap(
        key: String,
        listMap: List<Map<String, String>>
    ): String? {
        // Returns from the whole function with the value from the first map that holds the key.
        // Maps without the key are skipped via return@forEach, and null comes back if no map has
        // it, as with an empty list.
        listMap.forEach { map -> return map[key] ?: return@forEach }
        return null
    }

    fun rememberTags(tagMap: Map<String, String>) {
        // Merges into the existing tags: a repeated key overwrites its earlier value, and keys not
        // in tagMap are kept.
        tagMap.forEach { rememberedTags[it.key] = it.value }
    }

    fun clearRememberedTags() = rememberedTags.clear()
    //</editor-fold>

    //<editor-fold desc="Remember additional data">

    fun rememberPlaybackParameters(parameters: String) {
        dataTrackerService.setAdditionalData(
            Constant.playback_parameters,
            parameters
        )
    }

    fun rememberSessionDuration(duration: Long) {
        // Stores the duration as text with a space and "m" appended, e.g. 5 becomes "5 m";
        // rememberVideoPosition adds no space, e.g. "5m".
        dataTrackerService.setAdditionalData(Constant.session_duration, "$duration m")
    }

    fun isOnline(isOnline: Boolean) {
        // Passes the Boolean itself, not a string, to the service's setAdditionalData; trackError
        // calls this for every error it lets through.
        dataTrackerService.setAdditionalData(Constant.isOnline, isOnline)
    }

    fun rememberAudioFormat(format: String) {
        dataTrackerService.setAdditionalData(Constant.audio_format, format)
    }

    fun rememberVideoPosition(position: Long) {
        dataTrackerService.setAdditionalData(Constant.video_position, "${position}m")
    }

    fun rememberIsLicenseExpired(isLicenseExpired: String) {
        dataTrackerService.setAdditionalData(Constant.is_license_expired, isLicenseExpired)
    }

    fun rememberDownloadDate(downloadDate: String) {
        dataTrackerService.setAdditionalData(Constant.download_date, downloadDate)
    }

    fun rememberExpirationDate(expirationDate: String) {
        dataTrackerService.setAdditionalData(Constant.expiration_date, expirationDate)
    }

    fun rememberErrorMessage(message: String) {
        dataTrackerService.setAdditionalData(Constant.error_message, message)
    }

    fun rememberLicenseRemainingTime1(time1: String) {
        dataTrackerService.setAdditionalData(
            Constant.license_remaining_sec_1,
            time1
        )
    }

    fun rememberLicenseRemainingTime2(time2: String) {
        dataTrackerService.setAdditionalData(
            Constant.license_remaining_sec_2,
            time2
        )
    }

    fun rememberPlayerState(state: String) {
        dataTrackerService.setAdditionalData(Constant.player_state, state)
    }

    fun rememberSubtitlesFormat(format: String) {
        dataTrackerService.setAdditionalData(Constant.subtitles_format, format)
    }

    fun rememberVideoFormat(format: String) {
        dataTrackerService.setAdditionalData(Constant.video_format, format)
    }
    //</editor-fold>

    //<editor-fold desc="Remember OrderData">

    fun onNewAudioFormat(format: String) {
        // The on* methods add entries to the order data, whose size is capped by the limit set in
        // init, instead of setting a keyed value.
        dataTrackerService.addOrderData(Constant.on_new_audio_format, format)
    }

    fun onNewSubtitlesFormat(format: String) {
        dataTrackerService.addOrderData(Constant.on_new_subtitles_format, format)
    }

    fun onNewVideoFormat(format: String) {
        dataTrackerService.addOrderData(Constant.on_new_video_format, format)
    }

    /**
     * Private because only trackError sets the React message, once for each error it lets through.
     */
    private fun rememberReactMessage(reactMessage: String) {
        dataTrackerService.setAdditionalData(Constant.react_message, reactMessage)
    }

    fun onQualityChange(quality: String) {
        dataTrackerService.addOrderData(Constant.on_quality_change, quality)
    }

    fun onNewPlayerRequest(
        url: String,
        responseHeaders: Map<String, String>,
        loadDuration: String,
        totalBufferedDuration: String
    ) {
        // Records one entry whose value is a map, with the header map nested as is. loadDuration
        // gets "ms" appended and totalBufferedDuration gets "m", e.g. "120" becomes "120ms".
        dataTrackerService.addOrderData(
            Constant.on_player_requests,
            mapOf(
                "url" to url,
                "responseHeaders" to responseHeaders,
                "loadDuration" to "${loadDuration}ms",
                "totalBufferedDuration" to "${totalBufferedDuration}m"
            )
        )
    }

    fun onRequestFailed(
        url: String,
        responseHeaders: Map<String, String>,
        loadDuration: String,
        exception: String,
        wasCanceled: Boolean,
        totalBufferedDuration: String
    ) {
        // Builds the same kind of entry as onNewPlayerRequest, plus the exception text and
        // wasCanceled as "true" or "false".
        dataTrackerService.addOrderData(
            Constant.on_failed_player_requests,
            mapOf(
                "url" to url,
                "responseHeaders" to responseHeaders,
                "loadDuration " to "${loadDuration}ms",
                "exception " to exception,
                "wasCanceled" to wasCanceled.toString(),
                "totalBufferedDuration" to "${totalBufferedDuration}m"
            )
        )
    }

    fun rememberThrownError(error: String): Boolean {
        // Returns the service's Boolean from addOrderData; trackError uses this method to put the
        // error's toString into the trail just before emitting.
        return dataTrackerService.addOrderData(Constant.thrown_error, error)
    }

    fun onPlayerStateChange(state: String) {
        dataTrackerService.addOrderData(Constant.on_playerStates_change, state)
    }

    fun onSeek(direction: String, time: Long) {
        // Stores the target position with "m" appended, e.g. time 90 becomes "90m", together with
        // the direction string as given.
        dataTrackerService.addOrderData(
            Constant.on_seek,
            mapOf("to_position" to "${time}m", "direction" to direction)
        )
    }

    /**
     * Stop and resume both add the position with "m" appended, so the trail records the position
     * at each stop and resume call.
     */
    fun onVideoStop(position: Long) {
        dataTrackerService.addOrderData(
            Constant.on_video_stop, "${position}m"
        )
    }

    fun onVideoResumed(position: Long) {
        dataTrackerService.addOrderData(
            Constant.on_video_resumed, "${position}m"
        )
    }
    //</editor-fold>
}

package com.brentvatne.error_tracker.exo_tracker

internal object Constant {

    /**
     * Log tag used for the debug line written before each error is emitted.
     */
    const val TAG = "exo_error_tracker"

    // send limits for one error
    const val MAX_SEND_ERROR_OF_ONE_TYPE = 1
    /**
     * Passed to the order data service as its maximum stack size, so only this many order events
     * are kept for one error report.
     */
    const val TRACK_ERROR_LIMIT = 30

    // sentry key where data will be stored
    const val SENTRY_EVENT_TRACKING_DATA_NAME = "tracking data"
    /**
     * The "tracking data" and "additional values" names are kept here for Sentry event data, but
     * the tracker itself emits through the player event emitter.
     */
    const val SENTRY_EVENT_ADDITIONAL_DATA_NAME = "additional values"

    //<editor-fold desc="Additional data">
    val react_message = "error_string"

    // for tracking data
    val session_duration = "session_duration"

    // for tracking data
    val isOnline = "is_online"

    // for tracking data
    val video_position = "video_position"

    // for tracking data
    val error_message = "error_message"

    // for tracking data
    val video_format = "video_format"

    // for tracking data
    val audio_format = "audio_format"

    // for tracking data
    val subtitles_format = "subtitles_format"

    // for tracking data
    val playback_parameters = "playback_parameters"

    // for tracking data
    val license_remaining_sec_1 = "license_remaining_sec_1"

    // for tracking data
    val license_remaining_sec_2 = "license_remaining_sec_2"

    // for tracking data
    val is_license_expired = "is_license_expired"

    // for tracking data
    val player_state = "player_state"

    // for tracking data
    val download_date = "download_date"

    // for tracking data
    val expiration_date = "expiration_date"

    /**
     * Only these four keys are copied into Sentry event tags, taken from the additional data; each
     * must also appear in additionalDataKeys to have a value.
     */
    val eventTags: List<String> = listOf(
        isOnline,
        video_position,
        player_state,
        is_license_expired
    )

    // list of keys that will be tracked
    val additionalDataKeys: ArrayList<String> = arrayListOf(
        react_message,
        video_format,
        audio_format,
        subtitles_format,
        session_duration,
        isOnline,
        video_position,
        error_message,
        playback_parameters,
        license_remaining_sec_1,
        license_remaining_sec_2,
        player_state,
        is_license_expired,
        download_date,
        expiration_date
    )
    //</editor-fold>

    // events that can occur during video playback
    // (will be added to temp local stack in current sent error sesion)
    //<editor-fold desc="Order data">
    val on_view_click = "on_view_click"

    // for OrderData
    val on_quality_change = "on_video_size_change"

    // for OrderData
    val on_player_requests = "on_player_request"

    // for OrderData
    val on_failed_player_requests = "on_player_request_failed"

    // for OrderData
    val on_new_audio_format = "on_new_audio_format"

    // for OrderData
    val on_new_video_format = "on_new_video_format"

    // for OrderData
    val on_new_subtitles_format = "on_new_subtitles_format"

    // for OrderData
    val on_playerStates_change = "on_player_state_change"

    // for OrderData
    val thrown_error = "on_thrown_error"

    // for OrderData
    val on_fragment_dismiss = "on_fragment_dismiss"

    // for OrderData
    val on_seek = "on_seek"

    // for OrderData
    val onAudiLanguageChange = "on_audio_language_change"

    // for OrderData
    val onSubtitlesLanguageChange = "on_subtitles_language_change"

    // for OrderData
    val on_video_stop = "on_video_stop"

    // for OrderData
    val on_video_resumed = "on_video_resumed"
    //</editor-fold>
}

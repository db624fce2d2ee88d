/*
 * Shared string constants: log tags, the track-type keys for subtitles, audio and video, and the
 * key for a local URL.
 */
package com.brentvatne.offline_module.download

object Constant {
    const val TAG = "offline_download"
    const val REQUIREMENTS_TAG = "requirements_"
    const val TERMINATION_TAG = "termination"

    const val KEY_SUBTITLES = "text"
    const val KEY_AUDIO = "audio"
    const val KEY_VIDEO = "video"

    const val LOCAL_URL_KEY = "localURL"
}

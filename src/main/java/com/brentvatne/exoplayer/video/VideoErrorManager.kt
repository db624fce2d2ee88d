/*
 * Detects a playback failure whose cause is a decoder initialization error and whose message
 * contains the no-exceeds-capabilities marker. A null message yields false.
 */
package com.brentvatne.exoplayer.video

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer

object VideoErrorManager {
    private const val NO_EXCEEDS_CAPABILITIES_MESSAGE =
        "NO_EXCEEDS_CAPABILITIES"

    fun isVideoNoCapabilitiesError(exoPlaybackException: ExoPlaybackException): Boolean =
        exoPlaybackException.message?.let {
            exoPlaybackException.cause is MediaCodecRenderer.DecoderInitializationException && it.contains(
                NO_EXCEEDS_CAPABILITIES_MESSAGE
            )
        } ?: false
}

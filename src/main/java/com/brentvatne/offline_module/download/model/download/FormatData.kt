/*
 * Describes one track of a media stream by its period, track-group and track position, plus its
 * bitrate, size and kind. Moshi turns it into JSON and back, and the position becomes an ExoPlayer
 * StreamKey.
 */
package com.brentvatne.offline_module.download.model.download

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class FormatData(
    val periodIndex: Int,
    val groupIndex: Int,
    val trackIndex: Int,
    val bitrate: Int,
    val width: Int,
    val height: Int,
    val type: FormatType
) {
    /**
     * Only for logging; this string is not the JSON form.
     */
    override fun toString(): String {
        return "periodIndex: $periodIndex trackGroupIndex: $groupIndex trackIndex: $trackIndex bitrate: $bitrate width: $width height: $height type: $type"
    }

    companion object {
        /**
         * Builds a new Moshi instance on every call, so callers converting many items should build
         * it once and reuse it.
         */
        fun buildJsonAdapter(): JsonAdapter<FormatData> {
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            return moshi.adapter(FormatData::class.java)
        }
    }

    /**
     * Other marks tracks that must not be downloaded; they are dropped when stream keys are built.
     */
    enum class FormatType {
        Video, Audio, Subtitles, Other
    }
}

/*
 * Reads every track from a prepared ExoPlayer DownloadHelper, tags each as video, audio, subtitles
 * or other, and picks what to download. The result is one video track nearest the target bitrate
 * followed by every audio and subtitle track, in discovery order. Other tracks are never included.
 */
package com.brentvatne.offline_module.download.model.use_case

import android.util.Log
import com.brentvatne.offline_module.download.Constant
import com.brentvatne.offline_module.download.model.download.FormatData
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.offline.DownloadHelper
import kotlin.math.abs

class GetFormatsToDownload {
    // Picks the video format closest to the target bitrate, plus all audio and subtitle formats.
    operator fun invoke(
        targetBitrate: Int,
        downloadHelper: DownloadHelper
    ): List<FormatData> {
        // The helper must already be prepared, since period count and track groups are read from
        // it.
        val allFormats = getAllFormats(downloadHelper)
        Log.d(Constant.TAG, "all available formats : $allFormats")
        // An empty list means nothing to download, so callers get an empty result rather than an
        // error.
        if (allFormats.isEmpty()) {
            Log.e(
                Constant.TAG,
                "format list is empty, it shouldn't happen, if you see this message check with backend why " +
                        "formats are not returning in mpd file, you can also " +
                        "check mpd file which comes from network"
            )
            return emptyList()
        }
        val videoFormats = allFormats.filter { it.type == FormatData.FormatType.Video }
        val audioFormats = allFormats.filter { it.type == FormatData.FormatType.Audio }
        val subtitlesFormats = allFormats.filter { it.type == FormatData.FormatType.Subtitles }

        // Null when there are no video formats, and then the result holds only audio and
        // subtitles.
        val formatWithNearestBitrateTo = findFormatWithNearestBitrateTo(
            targetBitrate,
            videoFormats
        )
        Log.d(
            Constant.TAG,
            "passed bitrate: $targetBitrate returned format: $formatWithNearestBitrateTo"
        )
        // Order is fixed: the chosen video first, then audio, then subtitles.
        return arrayListOf<FormatData>().apply {
            formatWithNearestBitrateTo?.let {
                add(it)
            }
            for (format in audioFormats) {
                add(format)
            }
            for (format in subtitlesFormats) {
                add(format)
            }
        }
    }

    /**
     * Linear scan keeping the smallest distance; strict less-than keeps the first of equal
     * candidates. With target 1000000, bitrates 900000 then 1100000 both differ by 100000, so
     * 900000 wins; 800000 and 1300000 give 200000 and 300000, so 800000 wins.
     */
    private fun findFormatWithNearestBitrateTo(targetBitrate: Int, formatList: List<FormatData>): FormatData? {
        // Starting at the largest Int lets the first format always become the initial pick.
        var minRange = Int.MAX_VALUE
        var returnedFormat: FormatData? = null
        for (format in formatList) {
            val range = rangeBetween(
                format.bitrate,
                targetBitrate
            )
            if (range < minRange) {
                returnedFormat = format
                minRange = range
            }
        }
        return returnedFormat
    }

    /**
     * Checks are ordered: audio needs a mime type containing audio plus a non-null id and
     * language, video needs only the mime type, and text needs a language. Audio without id or
     * language, or text without language, falls through to Other.
     */
    private fun getFormatType(format: Format): FormatData.FormatType {
        val mimeType = format.sampleMimeType
        val formatId = format.id
        val language = format.language
        return if (mimeType?.contains("audio") == true && formatId != null && language != null) {
            FormatData.FormatType.Audio
        } else if (mimeType?.contains("video") == true) {
            FormatData.FormatType.Video
        } else if (mimeType?.contains("text") == true && language != null) {
            FormatData.FormatType.Subtitles
        } else {
            FormatData.FormatType.Other
        }
    }

    /**
     * Returns the absolute difference whichever argument is larger, so argument order does not
     * matter.
     */
    private fun rangeBetween(value1: Int, value2: Int): Int {
        return if (value1 > value2) {
            abs(value1 - value2)
        } else {
            abs(value2 - value1)
        }
    }

    /**
     * Walks periods, then track groups, then tracks, storing each index triple so it can later
     * become a StreamKey that points at the same track.
     */
    private fun getAllFormats(downloadHelper: DownloadHelper): List<FormatData> {
        val formatList = arrayListOf<FormatData>()
        for (periodIndex in 0 until downloadHelper.periodCount) {
            val trackGroups = downloadHelper.getTrackGroups(periodIndex)
            for (trackGroupIndex in 0 until trackGroups.length) {
                val trackGroup = trackGroups[trackGroupIndex]
                for (trackIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(trackIndex)
                    val formatData = FormatData(
                        periodIndex,
                        trackGroupIndex,
                        trackIndex,
                        format.bitrate,
                        format.width,
                        format.height,
                        getFormatType(format)
                    )
                    formatList.add(formatData)
                }
            }
        }
        return formatList
    }
}

/*
 * Serialises FormatData lists to JSON strings, parses them back, and turns FormatData into
 * ExoPlayer StreamKeys. The JSON form lets chosen formats be stored as strings and later rebuilt
 * into stream keys for a download.
 */
package com.brentvatne.offline_module.download.model.mappers.format_data

import android.util.Log
import com.brentvatne.offline_module.download.Constant
import com.brentvatne.offline_module.download.model.download.FormatData
import com.google.android.exoplayer2.offline.StreamKey
import java.io.IOException

object FormatDataMapper {
    /**
     * One adapter is built up front and reused for every item; the output keeps the input order,
     * one string per format.
     */
    fun mapFormatDataListToJsonList(formatDataList: List<FormatData>): List<String> {
        val jsonList = arrayListOf<String>()
        val adapter = FormatData.buildJsonAdapter()
        formatDataList.forEach { formatData ->
            val json = adapter.toJson(formatData)
            jsonList.add(json)
        }
        return jsonList
    }

    /**
     * Drops Other entries; each remaining format becomes a key of period, group and track index,
     * so a list of video, audio and Other yields two keys.
     */
    fun mapFormatDataToStreamKeyList(formatDataList: List<FormatData>): List<StreamKey> {
        return formatDataList.filter { formatData ->
            formatData.type != FormatData.FormatType.Other
        }.map {
            StreamKey(it.periodIndex, it.groupIndex, it.trackIndex)
        }
    }

    /**
     * Entries whose parsing throws IOException are logged and skipped, and null results are
     * dropped, so the output can be shorter than the input.
     */
    fun mapFormatJsonToFormatData(jsonList: List<String>): List<FormatData> {
        val formatDataList = arrayListOf<FormatData>()
        val adapter = FormatData.buildJsonAdapter()
        jsonList.forEach { jsonFormat ->
            try {
                val formatData = adapter.fromJson(jsonFormat)
                if (formatData != null) {
                    formatDataList.add(formatData)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e(Constant.TAG, "error during converting formatJson to format : $jsonFormat, error: $e")
            }
        }
        return formatDataList
    }
}

/*
 * Converts DownloadErrorInfo to JSON and back through a Moshi adapter built anew on each call.
 */
package com.brentvatne.offline_module.download.model.mappers.format_data

import com.brentvatne.offline_module.download.model.js_communication.DownloadErrorInfo

object DownloadErrorInfoMapper {
    fun mapDownloadErrorInfoToJson(downloadErrorInfo: DownloadErrorInfo): String {
        val moshiAdapter = DownloadErrorInfo.buildJsonAdapter()
        return moshiAdapter.toJson(downloadErrorInfo)
    }

    /**
     * Returns null when Moshi reads a JSON null; malformed input throws instead of returning null.
     */
    fun mapStringToDownloadErrorInfo(jsonDownloadErrorInfo: String): DownloadErrorInfo? {
        val moshiAdapter = DownloadErrorInfo.buildJsonAdapter()
        return moshiAdapter.fromJson(jsonDownloadErrorInfo)
    }
}

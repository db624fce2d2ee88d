/*
 * Carries a download error's type, asset id and asset name, serialised to a JSON string through
 * Moshi for the JavaScript side.
 */
package com.brentvatne.offline_module.download.model.js_communication

import com.brentvatne.offline_module.download.model.mappers.format_data.DownloadErrorInfoMapper
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

data class DownloadErrorInfo(
    val type: String,
    val assetId: String,
    val assetName: String
) {

    /**
     * Delegates to the mapper, which builds a fresh adapter from the companion each call.
     */
    fun asJson(): String {
        return DownloadErrorInfoMapper.mapDownloadErrorInfoToJson(this)
    }

    companion object {
        /**
         * Uses reflection-based Kotlin support so the constructor parameter names become the JSON
         * keys.
         */
        fun buildJsonAdapter(): JsonAdapter<DownloadErrorInfo> {
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()
            return moshi.adapter(DownloadErrorInfo::class.java)
        }
    }
}

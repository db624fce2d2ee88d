/*
 * Plain data carrier for a video's asset, url, id, bitrate and optional metadata.
 */
package com.brentvatne.offline_module.download.model

data class VideoDto(
    val asset: String,
    val url: String,
    val id: String,
    val bitrate: Int,
    val resourceUuid: String?,
    val root: String?,
    val image: String?,
    val assetName: String,
)

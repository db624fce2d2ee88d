/*
 * Turns a Video into a VideoDto, copying its fields in order and leaving the fifth constructor
 * argument null.
 */
package com.brentvatne.offline_module.download.model.extension_functions

import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.VideoDto

fun Video.toVideoDto(): VideoDto {
    return VideoDto(
        this.assetJson,
        this.url,
        this.id,
        this.bitrate,
        null,
        this.rootAssetJson,
        this.image,
        this.name
    )
}

/*
 * Pairs an optional video with an optional progress value.
 */
package com.brentvatne.offline_module.download.model

data class VideoProgressDto(val videoDto: VideoDto?,
                            val progress: Double? = null)

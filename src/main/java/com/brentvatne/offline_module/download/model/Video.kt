/*
 * A Room table row for one downloaded video, keyed by url, holding its license key id, its
 * expiration and download dates, and the ids of its renewal and termination jobs so those jobs can
 * be cancelled later.
 */
package com.brentvatne.offline_module.download.model

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date
import java.util.UUID

/**
 * Entity containing info about a local stored video
 */
@Entity
class Video (
    @PrimaryKey val url: String,
    val name: String,
    val id: String,
    var licenseKeyId: ByteArray,
    var expirationDate: Date,
    var downloadDate: Date,
    var renewalJobId: UUID,
    var terminationJobId: UUID,
    var bitrate: Int,
    var formatDataJsonList: List<String>,
    var userId: String,
    var assetJson: String,
    var rootAssetJson: String?,
    var image: String?,
    var description: String? = null,

    ) {
    /**
     * Day counts; OfflineLicenseChecker turns the watch one into milliseconds.
     */
    companion object {
        val TERMINATION_DELAY_DAYS = 7
        val TERMINATION_AFTER_START_WATCHING_DAYS = 7
    }
}

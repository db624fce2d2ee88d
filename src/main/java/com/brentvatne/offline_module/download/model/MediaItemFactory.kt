/*
 * Builds an ExoPlayer MediaItem for a video URL, attaching the offline license key set id stored
 * for that URL in the local video database. When a tracking helper is given and both the video and
 * its key exist, it first records the download and expiration dates, both remaining-duration
 * values of the license and whether the license counts as expired. A DrmSessionException while
 * reading the durations is recorded on the helper rather than thrown. With setStreamKey and stored
 * format data, the item is limited to the stream keys derived from that data.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log
import com.brentvatne.error_tracker.exo_tracker.util.ExoErrorTrackingHelper
import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.use_case.GetStreamKeyListDependsOnFormatDataJson
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DrmSession

class MediaItemFactory {

    companion object {
        fun buildMediaItem(
            context: Context,
            videoUrl: String,
            setStreamKey: Boolean,
            exoErrorTrackingHelper: ExoErrorTrackingHelper? = null
        ): MediaItem {
            // A URL with no stored video leaves licenseKey null, and the item is still built, with
            // a null key set id.
            val offlineVideo = VideoDatabase[context].videoDao().get(videoUrl)
            val licenseKey = offlineVideo?.licenseKeyId

            Log.d("DOWNLOAD", "Building media item for $videoUrl")
            Log.d("DOWNLOAD", "License key id found? ${licenseKey != null}")

            if (offlineVideo != null && licenseKey != null && exoErrorTrackingHelper != null) {
                try {
                    exoErrorTrackingHelper?.rememberDownloadDate(offlineVideo.downloadDate)
                    exoErrorTrackingHelper?.rememberExpirationDate(offlineVideo.expirationDate)

                    val offlineLicenseHelper = OfflineLicenseHelperProvider.get()
                    // The two values come from separate calls for the same key, and the expiry
                    // check below tests first and second one after the other.
                    val licenseDuration1 =
                        offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKey).first
                    val licenseDuration2 =
                        offlineLicenseHelper.getLicenseDurationRemainingSec(licenseKey).second

                    exoErrorTrackingHelper?.rememberLicenseRemainingTime1(
                        licenseDuration1.toString()
                    )
                    exoErrorTrackingHelper?.rememberLicenseRemainingTime2(
                        licenseDuration2.toString()
                    )

                    // Counts as expired only when both values are zero or below: first 0 and
                    // second 120 gives no, and first 0 and second 0 gives yes.
                    if (licenseDuration1 <= 0) {
                        if (licenseDuration2 <= 0) {
                            exoErrorTrackingHelper?.rememberIsLicenseExpired("yes")
                        } else {
                            exoErrorTrackingHelper?.rememberIsLicenseExpired("no")
                        }
                    } else {
                        exoErrorTrackingHelper?.rememberIsLicenseExpired("no")
                    }
                } catch (e: DrmSession.DrmSessionException) {
                    e.printStackTrace()
                    exoErrorTrackingHelper?.rememberLicenseRemainingTime1("[$this ${e.message}], [cause: ${e.cause} ${e.cause?.message} ${e.localizedMessage}] ")
                    exoErrorTrackingHelper?.rememberIsLicenseExpired("drmSessionException")
                }
            }

            val formatList = offlineVideo?.formatDataJsonList
            // Both branches use multi-session DRM and the same key set id; they differ only in
            // whether stream keys restrict which streams of the media are loaded.
            return if (setStreamKey && formatList != null) {
                val keys = GetStreamKeyListDependsOnFormatDataJson()(formatList)

                MediaItem.Builder().setUri(videoUrl)
                .setDrmUuid(C.WIDEVINE_UUID)
                .setStreamKeys(keys)
                .setDrmKeySetId(licenseKey)
                .setDrmMultiSession(true)
                .build()
            } else {
                MediaItem.Builder().setUri(videoUrl)
                .setDrmUuid(C.WIDEVINE_UUID)
                .setDrmKeySetId(licenseKey)
                .setDrmMultiSession(true)
                .build()
            }
        }
    }
}

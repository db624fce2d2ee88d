/*
 * Lazily builds one Widevine OfflineLicenseHelper that requests licenses from the fixed license
 * server URL over default HTTP data sources. The event dispatcher it receives has no listeners
 * added here. Later calls to get return the same helper.
 */
package com.brentvatne.offline_module.download.data

import android.annotation.SuppressLint
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

@SuppressLint("UnsafeOptInUsageError")
class OfflineLicenseHelperProvider {

    companion object {
        private const val DRM_URL =
            "https://widevine-dash.ezdrm.com/widevine-php/widevine-foreignkey.php?pX=YOUR_EZDRM_ACCOUNT_ID"
        private lateinit var offlineLicenseHelper: OfflineLicenseHelper

        fun get(): OfflineLicenseHelper {
            if (!this::offlineLicenseHelper.isInitialized) {
                offlineLicenseHelper =  OfflineLicenseHelper.newWidevineInstance(
                    DRM_URL,
                    DefaultHttpDataSource.Factory(), DrmSessionEventListener.EventDispatcher()
                )
            }
            return offlineLicenseHelper
        }
    }
}

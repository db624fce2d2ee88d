/*
 * Reports an expired offline license to the JavaScript side when playback fails.
 * checkIfLicenseExpired goes on only when both an asset URL and an error are present. The shared
 * send flag lets just the first such call reach the expiry test. If playback is offline and the
 * error is a DRM session exception, the video row for that URL is read on an IO coroutine and its
 * id and name are emitted as an event.
 */
package com.brentvatne.exoplayer.license

import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.VideoDao
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.drm.DrmSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PlayerOfflineLicenseHelper(private val reactContext: ReactContext) {
    private var send = false
    private val videoDao: VideoDao by lazy { VideoDatabase.get(reactContext).videoDao() }
    private val eventEmitter by lazy { OfflineModuleEventEmitter.getSingleton(reactContext) }

    fun checkIfLicenseExpired(
        isPLayingOffline: Boolean,
        assetUrl: String?,
        error: Throwable?
    ) {
        assetUrl?.let { url ->
            error?.let {
                if (send) return@let
                // The flag is set before the expiry test, so a later error is skipped even when
                // this first one was not a license failure.
                send = true
                if (!isLicenseExpired(isPLayingOffline, it)) return@let
                sendExpiredLicenseEvent(url)
            }
        }
    }

    private fun isLicenseExpired(isPlayingOffline: Boolean, throwable: Throwable): Boolean {
        return isPlayingOffline && throwable is DrmSession.DrmSessionException
    }

    private fun sendExpiredLicenseEvent(assetUrl: String): Job =
        CoroutineScope(Dispatchers.IO).launch {
            // When no stored video matches the URL, the coroutine ends without emitting anything.
            val video = videoDao.get(assetUrl) ?: return@launch
            eventEmitter.sendLicenseExpiredEvent(
                video.id,
                video.name,
            )
        }
}

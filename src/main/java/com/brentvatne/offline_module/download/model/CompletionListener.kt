/*
 * Watches one download in the shared DownloadManager, matched by the request id that equals the
 * video URL, and acts on its outcome. On completion it stores a Video row holding the license key
 * id, the format data JSON and the user; on failure it releases the offline license instead. It
 * also reacts to unmet network or storage requirements: it pauses the manager, force-stops this
 * URL and sends an error event to JavaScript. After a completed or failed state it removes itself
 * from the manager.
 */
package com.brentvatne.offline_module.download.model

import android.util.Log
import com.brentvatne.offline_module.download.Constant
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.js_communication.DownloadErrorInfo
import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.brentvatne.offline_module.download.util.TimeCounter
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter.Companion.ErrorTypes
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

class CompletionListener(
    private val context: ReactContext,
    private val videoDto: VideoDto,
    private val licenseKeyId: ByteArray,
    private val formatDataListJson: List<String>,
    private val userId: String
) : DownloadManager.Listener {
    /**
     * Room DAO that the finished video row is inserted through.
     */
    private val videoDao = VideoDatabase.get(context).videoDao()
    private val reactDownloadMethodManager: ReactDownloadMethodManager =
        ReactDownloadMethodManager.getSingletonInstance()
    /**
     * Used here to release the license key when the download fails.
     */
    private val offlineLicenseHelper: OfflineLicenseHelper = OfflineLicenseHelperProvider.get()
    private val offlineEventEmitter = OfflineModuleEventEmitter.getSingleton(context)
    private val timeCounter = TimeCounter()

    override fun onRequirementsStateChanged(
        downloadManager: DownloadManager,
        requirements: Requirements,
        notMetRequirements: Int
    ) {
        Log.d(
            Constant.REQUIREMENTS_TAG,
            "requirements requiments state change:  " +
                    "is network required ${downloadManager.requirements.isNetworkRequired} " +
                    "is not low space required ${downloadManager.requirements.isStorageNotLowRequired} " +
                    " is charging required ${downloadManager.requirements.isChargingRequired} " +
                    "is unmetred network required ${downloadManager.requirements.isUnmeteredNetworkRequired} " +
                    " is idle required ${downloadManager.requirements.isIdleRequired}"
        )
        Log.d(Constant.REQUIREMENTS_TAG, "on reguiments state change, not met requirements: $notMetRequirements")
        // The flags combine; with network and storage both unmet, the lost network is reported.
        if (notMetRequirements and Requirements.NETWORK != 0) {
            onLoseNetwork(downloadManager)
        } else if (notMetRequirements and Requirements.DEVICE_STORAGE_NOT_LOW != 0) {
            onLowStorage(downloadManager)
        }

        super.onRequirementsStateChanged(downloadManager, requirements, notMetRequirements)
    }

    override fun onWaitingForRequirementsChanged(
        downloadManager: DownloadManager,
        waitingForRequirements: Boolean
    ) {
        // Only an exact match with the storage flag alone triggers this. With NETWORK and
        // DEVICE_STORAGE_NOT_LOW both unmet, the combined value differs and nothing is sent from
        // this callback.
        if (downloadManager.notMetRequirements == Requirements.DEVICE_STORAGE_NOT_LOW) {
            onLowStorage(downloadManager)
        }
        super.onWaitingForRequirementsChanged(downloadManager, waitingForRequirements)
    }

    private fun onLoseNetwork(downloadManager: DownloadManager) {
        // pauseDownloads stops every download in the shared manager, not only this one. It stays
        // paused until resumeDownloads runs, which Downloader calls after preparing a new request.
        downloadManager.pauseDownloads()
        reactDownloadMethodManager.foreStopDownloading(videoDto.url, null, context)
        val errInfo = DownloadErrorInfo(
            ErrorTypes.ERROR_TYPE_NETWORK, videoDto.id, videoDto.assetName
        )
        // A false result from the emitter is only logged; the downloads stay paused either way.
        val isInvoked = offlineEventEmitter.sendDownloadErrorEvent(errInfo)
        if (!isInvoked) {
            Log.e(Constant.TAG, "couldn't invoke errorCallBack in onRequirementsStateChanged it shouldn't never happen")
        }
    }

    private fun onLowStorage(downloadManager: DownloadManager) {
        downloadManager.pauseDownloads()
        reactDownloadMethodManager.foreStopDownloading(videoDto.url, null, context)
        val errInfo = DownloadErrorInfo(
            ErrorTypes.ERROR_TYPE_MEMORY, videoDto.id, videoDto.assetName
        )
        val isInvoked = offlineEventEmitter.sendDownloadErrorEvent(errInfo)
        if (!isInvoked) {
            Log.e(Constant.TAG, "couldn't invoke errorCallBack in onRequirementsStateChanged it shouldn't never happen")
        }
    }

    override fun onDownloadChanged(
        downloadManager: DownloadManager, download: Download, finalException: Exception?
    ) {
        // The manager reports changes for every download to every listener. Downloader uses the
        // URL as the request id, so only this video's request is handled.
        if (download.request.id == videoDto.url) {
            monitorCompletion(download, downloadManager)
        }
    }

    private fun monitorCompletion(
        download: Download,
        downloadManager: DownloadManager
    ) {
        // Queued, downloading, stopped and removing states are ignored, so the listener stays
        // attached through progress updates.
        when (download.state) {
            Download.STATE_COMPLETED -> {
                // The row is written on a background coroutine, so removeListener runs before the
                // insert has finished.
                createJobsAndDbRecord()
                downloadManager.removeListener(this)
            }
            Download.STATE_FAILED -> {
                // A failed download writes no row, and the license obtained for it is released.
                offlineLicenseHelper.releaseLicense(licenseKeyId)
                downloadManager.removeListener(this)
            }
        }
    }

    /**
     * Launches on a fresh IO scope that no lifecycle cancels. Both dates are set to the completion
     * time, and each UUID is newly generated.
     */
    private fun createJobsAndDbRecord() = CoroutineScope(Dispatchers.IO).launch {
        val video = Video(
            videoDto.url,
            videoDto.assetName,
            videoDto.id,
            licenseKeyId,
            Date(System.currentTimeMillis()),
            Date(System.currentTimeMillis()),
            UUID.randomUUID(),
            UUID.randomUUID(),
            videoDto.bitrate,
            formatDataListJson,
            userId,
            videoDto.asset,
            videoDto.root,
            videoDto.image
        )
        videoDao.insert(video)
        // Runs only after insert returns. If insert throws, the coroutine fails and the downloader
        // entry for this URL is kept.
        ForceStopDownloadingHelper.deleteDownloader(videoDto.url)
    }

    /**
     * Returns the second value of the pair the helper reports for this key id, which is the
     * remaining playback duration in seconds.
     */
    private fun getRemainingLicenseTime(): Long =
        OfflineLicenseHelperProvider.get().getLicenseDurationRemainingSec(licenseKeyId).second
}

/*
 * Removes downloaded videos and stops downloads through the shared download manager. deleteVideo
 * reads the row on the caller's thread. On the IO dispatcher it then removes the download,
 * releases the offline license, deletes the row and cancels both license jobs, in that order. Its
 * true result means the work was started, not that it finished. forceStop removes one download
 * listed as current by matching its request id to the url; forceStopAll removes all downloads.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log

import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoRemover(private val context: Context) {
    private val videoDao: VideoDao = VideoDatabase.get(context).videoDao()

    fun deleteVideo(videoUrl: String?):Boolean {
        if (videoUrl == null) {
            return false
        }
        // Read before launching so the key id and job ids stay available after the row is deleted
        // inside the coroutine.
        val video = videoDao.get(videoUrl) ?: return false
        CoroutineScope(Dispatchers.IO).launch {
            deleteFile(videoUrl)
            deleteLicense(video.licenseKeyId)
            deleteDatabaseEntry(video)
            cancelLicenseRenewalJob(video)
            cancelLicenseTerminationJob(video)
        }
        return true
    }
    private fun cancelLicenseRenewalJob(video: Video) {
        LicenseJobManager.get(context).cancelJob(video.renewalJobId)
    }
    private fun cancelLicenseTerminationJob(video: Video) {
        LicenseJobManager.get(context).cancelJob(video.terminationJobId)
    }
    private fun deleteLicense(licenseKeyId: ByteArray) {
        try {
            // A failing release is only logged, so the row deletion and job cancellations after it
            // still run.
            OfflineLicenseHelperProvider.get().releaseLicense(licenseKeyId)
        } catch (e: Exception) {
            Log.d("Delete", "Failed to release license")
        }
    }
    private fun deleteDatabaseEntry(video: Video) {
        videoDao.deleteById(video.id)
    }
    private fun deleteFile(videoUrl: String) {
        val downloadManager = DownloadManagerProvider.get(context)
        downloadManager.removeDownload(videoUrl)
    }
    fun forceStop(videoUrl: String?):Boolean {
        if (videoUrl === null) return false

        val downloadManager = DownloadManagerProvider.get(context)
        // Only downloads in the current list are matched; a url that is not among them returns
        // false.
        for (download in downloadManager.currentDownloads) {
            val id = download.request.id
            if (id == videoUrl) {
                downloadManager.removeDownload(id)
                return true
            }
        }
        return false
    }

    fun forceStopAll() {
        val downloadManager = DownloadManagerProvider.get(context)
        downloadManager.removeAllDownloads()
    }
}

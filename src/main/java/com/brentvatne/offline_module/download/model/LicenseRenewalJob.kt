/*
 * Runs as a WorkManager job that renews the stored offline license of one video, named by the URL
 * in its input data. It looks up the video row, asks the license helper for a new key set id and
 * stores it on the video. It then schedules the next renewal and only after that writes the row
 * back to the database.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import java.util.Date

class LicenseRenewalJob(
    val context: Context,
    private val workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    companion object {
        const val VIDEO_URL_KEY = "video_url"
    }

    private val videoDao by lazy { VideoDatabase[context].videoDao() }
    private val offlineLicenseHelper by lazy { OfflineLicenseHelperProvider.get() }

    /**
     * Returns failure, which WorkManager does not retry, when the URL is missing or no video row
     * matches it.
     */
    override fun doWork(): Result {
        val videoUrl = readVideoUrl()
        if (videoUrl == null) return Result.failure()

        val video = videoDao[videoUrl]
        if (video == null) return Result.failure()

        val newOfflineLicense = offlineLicenseHelper.renewLicense(video.licenseKeyId)
        Log.e("License Test",""+video?.licenseKeyId)
        video.licenseKeyId = newOfflineLicense
        Log.e("License Test",""+newOfflineLicense)
        scheduleNewRenewal(video)
        videoDao.update(video)

        return Result.success()
    }

    // Renews again once the remaining playback time runs out, as long as that is before the video expires
    private fun scheduleNewRenewal(video: Video) {
        val now = System.currentTimeMillis()
        // The helper reports seconds, and the second value of the pair is converted, so 3600 s
        // becomes a delay of 3,600,000 ms.
        val playbackDuration = getPlaybackDuration(video).toMillis()
        val nextExpirationDate = Date(now + playbackDuration)

        // When now plus that duration is not before the expiration date, this job schedules no
        // further renewal.
        if (nextExpirationDate.before(video.expirationDate)) {
            LicenseJobManager[context].scheduleRenewalJob(video.url, playbackDuration)
        }
    }

    private fun Long.toMillis() = this * 1000

    private fun getPlaybackDuration(video: Video) = offlineLicenseHelper
        .getLicenseDurationRemainingSec(video.licenseKeyId).second

    private fun readVideoUrl(): String? = workerParameters.inputData.getString(VIDEO_URL_KEY)
}

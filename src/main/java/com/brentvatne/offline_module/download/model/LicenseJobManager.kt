/*
 * Schedules per-video WorkManager jobs that renew or end an offline license after a delay, through
 * one process-wide instance fetched with LicenseJobManager[context]. Each job carries the video
 * URL as input data and is enqueued as unique work named from a tag and the URL with REPLACE, so
 * scheduling again for the same video and tag replaces the pending job. The returned work id is
 * what cancelJob takes.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit

class LicenseJobManager(val context: Context) {

    private val workManager = WorkManager.getInstance(context)

    companion object {
        const val RENEWAL_TAG = "renewal"
        const val TERMINATION_TAG = "termination"

        // Cached on the first get; later calls ignore their context and return the instance built
        // with the first one.
        private var instance: LicenseJobManager? = null
        operator fun get(context: Context): LicenseJobManager {
            return instance ?: LicenseJobManager(context).also { instance = it }
        }
    }

    /**
     * delay is in milliseconds; the job also waits for a connected network, so it can run later
     * than the delay.
     */
    fun scheduleRenewalJob(videoUrl: String, delay: Long): UUID {
        Log.d("OFFLINE_JOBS", "Scheduled license renewal job with delay $delay ms")
        val constraints = buildNetworkConstraints()
        val data = attachVideoUrl(videoUrl)
        val job = OneTimeWorkRequestBuilder<LicenseRenewalJob>()
            .setInputData(data)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        workManager.enqueueUniqueWork(
            getJobName(RENEWAL_TAG, videoUrl),
            ExistingWorkPolicy.REPLACE,
            job
        )

        return job.id
    }

    fun cancelJob(jobId: UUID) {
        WorkManager.getInstance(context).cancelWorkById(jobId)
    }

    /**
     * Unlike renewal, no network constraint is set, so the job can run as soon as the delay
     * passes, whatever the connectivity.
     */
    fun scheduleTerminationJob(videoUrl: String, delay: Long): UUID {
        val data = attachVideoUrl(videoUrl)
        val job = OneTimeWorkRequestBuilder<LicenseTerminationJob>()
            .setInputData(data)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()

        workManager.enqueueUniqueWork(
                getJobName(TERMINATION_TAG, videoUrl),
                ExistingWorkPolicy.REPLACE,
                job
        )

        return job.id
    }

    /**
     * Both job types read the URL under this key; LicenseTerminationJob's VIDEO_URL_KEY has the
     * same value as LicenseRenewalJob's.
     */
    private fun attachVideoUrl(videoUrl: String): Data = Data.Builder()
            .putString(LicenseRenewalJob.VIDEO_URL_KEY, videoUrl)
            .build()

    private fun buildNetworkConstraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

    /**
     * For example tag renewal and URL u give renewal-u; the renewal and termination names for one
     * URL differ, so the two jobs never replace each other.
     */
    private fun getJobName(tag: String, videoUrl: String): String {
        return "$tag-$videoUrl"
    }
}

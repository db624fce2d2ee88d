/*
 * Runs as a WorkManager job that deletes one downloaded video through VideoRemover, using the URL
 * from its input data, and reports success only when the remover says the video was deleted.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class LicenseTerminationJob(
    private val context: Context,
    private val workerParameters: WorkerParameters,
) : Worker(context, workerParameters) {

    companion object {
        const val VIDEO_URL_KEY = "video_url"
    }

    override fun doWork(): Result {
        val videoUrl = readVideoUrl()
        val wasDeleted = VideoRemover(context).deleteVideo(videoUrl)

        return if (wasDeleted) Result.success() else Result.failure()
    }

    private fun readVideoUrl(): String? = workerParameters.inputData.getString(VIDEO_URL_KEY)
}

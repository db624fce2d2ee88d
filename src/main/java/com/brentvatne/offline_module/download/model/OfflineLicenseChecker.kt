/*
 * When a stored video is watched, this pulls its expiration date forward to a fixed window
 * measured from now, but only if the current expiration lies further away than that window.
 * changeTerminationTimeIfNeeded reads the row on the IO dispatcher and asks
 * shouldChangeTerminationTime whether to act. If so, updateTerminationDate schedules a new
 * termination job through LicenseJobManager and writes the returned job id and the new date back
 * with videoDao.update. The window is computed once at construction from
 * Video.TERMINATION_AFTER_START_WATCHING_DAYS through timeCounter.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log

import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.util.TimeCounter

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OfflineLicenseChecker(private val context: Context) {
    private val timeCounter = TimeCounter()
    private val videoDao :VideoDao = VideoDatabase.get(context).videoDao()

    private val dateFormatter = SimpleDateFormat("dd/MM/yyyy")
    private val expirationTimeAfterWatched = timeCounter.daysToMilliseconds(Video.TERMINATION_AFTER_START_WATCHING_DAYS)
    /**
     * Fire-and-forget: returns the launched Job at once, and a url with no stored row does
     * nothing.
     */
    fun changeTerminationTimeIfNeeded(videoUrl: String) = CoroutineScope(Dispatchers.IO).launch {
        // update expiration Date
        val video = videoDao.get(videoUrl) ?: return@launch
        if (!shouldChangeTerminationTime(video.expirationDate)) return@launch
        updateTerminationDate(video)
    }

    private fun updateTerminationDate(video: Video) {
        // update scheduled termination
        Log.d("termination", "update termination date")
        val jobId = LicenseJobManager.get(context)
            .scheduleTerminationJob(video.url, expirationTimeAfterWatched)
        // update expiration time
        val newExpirationTime = getNewTerminationDate()
        video.terminationJobId = jobId
        video.expirationDate = newExpirationTime
        videoDao.update(video)
        Log.d("termination", "set new termination date: ${dateFormatter.format(newExpirationTime)}")

    }
    private fun getNewTerminationDate(): Date {
        return Date(System.currentTimeMillis() + expirationTimeAfterWatched)
    }
    private fun shouldChangeTerminationTime(expirationDate: Date):Boolean {
        // check expiration date
        val diff = expirationDate.time - System.currentTimeMillis()
        Log.d("termination","expiration date: ${dateFormatter.format(expirationDate)}")
        Log.d("termination", "expiration - currentTime: $diff expirationTimeAfterWatched: ${expirationTimeAfterWatched}")
        // Only ever shortens the date: with a 7-day window, an expiration 10 days away gives 10 >
        // 7 and is moved to 7 days from now, while one 3 days away is left alone.
        return expirationDate.time - System.currentTimeMillis() > expirationTimeAfterWatched
    }
}

/*
 * Checks the licence jobs around stored videos. LicenseJobManager schedules renewal and
 * termination work per URL as WorkManager unique work named "renewal-<url>" and
 * "termination-<url>", and those jobs act on rows of the video database. VideoRemover deletes a
 * video with its rows, jobs and queued download, and the offline licence checker brings a distant
 * termination forward. The database and WorkManager are shared, so each test uses its own URLs.
 */
package com.brentvatne.offline_module

import android.net.Uri
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.data.OfflineLicenseCheckerProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.LicenseJobManager
import com.brentvatne.offline_module.download.model.LicenseRenewalJob
import com.brentvatne.offline_module.download.model.VideoRemover
import com.brentvatne.testing.DAY_MS
import com.brentvatne.testing.connectNetwork
import com.brentvatne.testing.idleUntil
import com.brentvatne.testing.offMain
import com.brentvatne.testing.startWorkManager
import com.brentvatne.testing.storedVideo
import com.google.android.exoplayer2.offline.DownloadRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class LicenceJobsTest {
    /**
     * The network and WorkManager are set up here, before the next fields call
     * WorkManager.getInstance, which needs an initialised WorkManager.
     */
    private val app = RuntimeEnvironment.getApplication().also { connectNetwork(it); startWorkManager(it) }
    private val workManager = WorkManager.getInstance(app)
    private val jobs = LicenseJobManager[app]
    private val videoDao = VideoDatabase.get(app).videoDao()

    /**
     * get() blocks on the future; the id must belong to enqueued work.
     */
    private fun state(id: UUID): WorkInfo.State = workManager.getWorkInfoById(id).get()!!.state

    /**
     * Runs the main looper until the work is SUCCEEDED, FAILED or CANCELLED, then returns that
     * state.
     */
    private fun finalState(id: UUID): WorkInfo.State {
        idleUntil("job $id to finish") { state(id).isFinished }
        return state(id)
    }

    /**
     * The ids of all work under a unique name, to see which job replaced which.
     */
    private fun uniqueWork(name: String) = workManager.getWorkInfosForUniqueWork(name).get().map { it.id }

    @Test
    fun schedulingReplacesTheUrlsJobOfTheSameKindAndCancelKeepsTheOthers() {
        val url = "https://cdn.test/jobs.mpd"
        jobs.scheduleRenewalJob(url, DAY_MS)
        val termination = jobs.scheduleTerminationJob(url, DAY_MS)
        val newRenewal = jobs.scheduleRenewalJob(url, DAY_MS)

        // Three calls leave one job per kind: the second renewal replaced the first under
        // "renewal-<url>", while the termination stays alone under its own name.
        assertEquals(listOf(listOf(newRenewal), listOf(termination)), listOf(uniqueWork("renewal-$url"), uniqueWork("termination-$url")))
        jobs.cancelJob(termination)
        // Cancelling by id ends only that job; the renewal stays enqueued.
        assertEquals(WorkInfo.State.CANCELLED, finalState(termination))
        assertEquals(WorkInfo.State.ENQUEUED, state(newRenewal))
    }

    @Test
    fun terminationDeletesTheStoredVideoAndRenewalIsRefused() {
        val video = storedVideo("https://cdn.test/ends.mpd")
        // Room calls go through offMain, since Room rejects queries on the main thread unless
        // configured to allow them.
        offMain { videoDao.insert(video) }

        assertEquals(WorkInfo.State.SUCCEEDED, finalState(jobs.scheduleTerminationJob(video.url, 0)))
        // The row is polled, as its deletion may be seen after the job reports success.
        idleUntil("the deleted row") { offMain { videoDao[video.url] } == null }
        assertEquals(WorkInfo.State.FAILED, finalState(jobs.scheduleTerminationJob("https://cdn.test/unknown.mpd", 0)))

        val stored = storedVideo("https://cdn.test/renews.mpd")
        offMain { videoDao.insert(stored) }
        // A renewal enqueued directly carries no url in its input and fails.
        val noUrl = OneTimeWorkRequestBuilder<LicenseRenewalJob>().build().also { workManager.enqueue(it) }.id
        assertEquals(WorkInfo.State.FAILED, finalState(noUrl))
        assertEquals(WorkInfo.State.FAILED, finalState(jobs.scheduleRenewalJob("https://cdn.test/unknown.mpd", 0)))
        // Renewal fails even for a stored row, and the next line shows its licence key is left as
        // stored.
        assertEquals(WorkInfo.State.FAILED, finalState(jobs.scheduleRenewalJob(stored.url, 0)))
        assertTrue(offMain { videoDao[stored.url] }!!.licenseKeyId.contentEquals(stored.licenseKeyId))
    }

    @Test
    fun deletingAStoredVideoRemovesItsDownloadRowsAndJobs() {
        val url = "https://cdn.test/removed.mpd"
        // The row records the ids of real scheduled jobs so the remover has jobs to cancel.
        val video = storedVideo(url, id = "removed", renewalJobId = jobs.scheduleRenewalJob(url, DAY_MS),
            terminationJobId = jobs.scheduleTerminationJob(url, DAY_MS))
        offMain { videoDao.insert(video); videoDao.insert(storedVideo("https://cdn.test/same-id.mpd", id = "removed")) }
        val downloadManager = DownloadManagerProvider.get(app)
        downloadManager.addDownload(DownloadRequest.Builder(url, Uri.parse(url)).build())
        idleUntil("the queued download") { downloadManager.downloadIndex.getDownload(url) != null }
        val remover = VideoRemover(app)

        // A null or unknown url answers false; only the stored url answers true.
        assertFalse(offMain { remover.deleteVideo(null) })
        assertFalse(offMain { remover.deleteVideo("https://cdn.test/unknown.mpd") })
        assertTrue(offMain { remover.deleteVideo(url) })

        idleUntil("the removal") {
            state(video.terminationJobId) == WorkInfo.State.CANCELLED && state(video.renewalJobId) == WorkInfo.State.CANCELLED
        }
        assertTrue(offMain { videoDao.listAll() }.none { it.id == "removed" })
        idleUntil("the removed download") { downloadManager.downloadIndex.getDownload(url) == null }
        // The fixture's licence cannot be released, which is logged once under the tag Delete, yet
        // deletion goes on.
        assertEquals(listOf("Failed to release license"), ShadowLog.getLogsForTag("Delete").map { it.msg })
    }

    @Test
    fun terminationComesForwardToSevenDaysOnlyWhenLaterThanThat() {
        // 10 days is past the seven-day limit; the 5-day row below is within it.
        val far = storedVideo("https://cdn.test/far.mpd", expiresInMs = 10 * DAY_MS)
        val near = storedVideo("https://cdn.test/near.mpd", expiresInMs = 5 * DAY_MS)
        offMain { videoDao.insert(far); videoDao.insert(near) }
        val checker = OfflineLicenseCheckerProvider.getSingleton(app)

        // Each call returns a job that is joined, so all three changes, including the no-op for
        // the unknown url, finish before the reads.
        offMain { runBlocking { listOf(far.url, near.url, "https://cdn.test/unknown.mpd").forEach { checker.changeTerminationTimeIfNeeded(it).join() } } }

        val moved = offMain { videoDao[far.url] }!!
        // The new expiry is now + 7 × DAY_MS, within a minute's tolerance.
        assertTrue(abs(moved.expirationDate.time - (System.currentTimeMillis() + 7 * DAY_MS)) < 60_000)
        assertNotEquals(far.terminationJobId, moved.terminationJobId)
        // The moved termination got a new job, and that job alone remains under the unique name.
        assertEquals(listOf(moved.terminationJobId), uniqueWork("termination-${far.url}"))
        val kept = offMain { videoDao[near.url] }!!
        assertEquals(listOf(near.expirationDate, near.terminationJobId), listOf(kept.expirationDate, kept.terminationJobId))
    }
}

package com.brentvatne.offline_module.download

import com.brentvatne.offline_module.download.model.Downloader
import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of the Downloaders in progress, by video url, so that a download can be force-stopped.
 */
object ForceStopDownloadingHelper {
    /**
     * A ConcurrentHashMap lets add, get and delete run from any thread without outside locking.
     */
    private val downloaders = ConcurrentHashMap<String, Downloader>()

    fun addDownloader(videoUrl: String, downloader: Downloader) {
        // A second downloader for the same url replaces the first.
        downloaders[videoUrl] = downloader
    }

    fun getDownloader(videoUrl: String): Downloader? = downloaders[videoUrl]

    fun deleteDownloader(videoUrl: String) {
        downloaders.remove(videoUrl)
    }
}

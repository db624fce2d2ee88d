/*
 * Reports a failed download of one video URL to JavaScript. When that download fails with an
 * exception, it pauses the manager, force-stops the URL and sends a request-error event with the
 * exception text, stack trace and cause. It detaches once that download reaches a terminal state,
 * completed or failed.
 */
package com.brentvatne.offline_module.download.model

import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager

class DownloadErrorListener(
    private val assetId: String,
    private val reactApplicationContext: ReactContext,
    private val videoUrl: String,
    private val assetName: String
) : DownloadManager.Listener {

    private val eventEmitter = OfflineModuleEventEmitter.getSingleton(reactApplicationContext)
    private val reactDownloadMethodManager = ReactDownloadMethodManager.getSingletonInstance()

    override fun onDownloadChanged(
        downloadManager: DownloadManager,
        download: Download,
        finalException: Exception?
    ) {
        // The manager reports every download to every listener, so only videoUrl's failure counts.
        if (download.request.id == videoUrl && finalException != null &&
            download.state == Download.STATE_FAILED
        ) {
            // Pausing stops every download in the shared manager, not only the failed one.
            downloadManager.pauseDownloads()
            reactDownloadMethodManager.foreStopDownloading(videoUrl, null, reactApplicationContext)
            // The message joins the exception, its message and its stack trace, then the same
            // three for its cause. A missing cause prints as null.
            eventEmitter.sendDownloadRequestError(
                assetId,
                "$finalException, message: ${finalException.message}, " +
                        "stackTree: ${finalException.stackTrace.contentToString()} " +
                        "cause: ${finalException.cause}, " +
                        "causeMessage: ${finalException.cause?.message} " +
                        "causeStackTree: ${finalException.cause?.stackTrace?.contentToString()}",
                assetName
            )
        }
        // Once its download has ended there is nothing left to report, so the listener leaves.
        if (download.request.id == videoUrl && download.isTerminalState) downloadManager.removeListener(this)
        super.onDownloadChanged(downloadManager, download, finalException)
    }
}

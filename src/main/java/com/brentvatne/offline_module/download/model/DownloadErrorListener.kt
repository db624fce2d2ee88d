package com.brentvatne.offline_module.download.model

import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager

/**
 * Reports a failed download to JavaScript along with the exception details, then stops
 * downloading.
 */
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
        // Fires for any failed download the manager reports, not only the one for videoUrl, since
        // the request id is not checked.
        if (finalException != null &&
            download.state == Download.STATE_FAILED
        ) {
            // Pauses all downloads in the manager before stopping this asset.
            downloadManager.pauseDownloads()
            reactDownloadMethodManager.foreStopDownloading(videoUrl, null, reactApplicationContext)
            // The stack traces are arrays, so their string form is the array reference rather than
            // the frames.
            eventEmitter.sendDownloadRequestError(
                assetId,
                "$finalException, message: ${finalException.message}, " +
                        "stackTree: ${finalException.stackTrace} " +
                        "cause: ${finalException.cause}, " +
                        "causeMessage: ${finalException.cause?.message} " +
                        "causeStackTree: ${finalException.cause?.stackTrace}",
                assetName
            )
        }
        super.onDownloadChanged(downloadManager, download, finalException)
    }
}

/*
 * Starts an offline DASH download in two stages. First it fetches a Widevine offline license from
 * the DRM URL, using the DRM format of the manifest's first period. Then it prepares a
 * DownloadHelper capped at 1280x720, picks formats by the video's bitrate and queues a download
 * request through the download service. The JavaScript promise resolves right after the license
 * step, so later failures arrive as events. forceStop sets a flag that is checked before and after
 * preparation and releases any helper in progress.
 */
package com.brentvatne.offline_module.download.model

import android.annotation.SuppressLint
import android.net.Uri
import android.util.Log
import com.brentvatne.offline_module.download.Constant
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.use_case.GetFormatDataJsonListDependsOnFormatDataList
import com.brentvatne.offline_module.download.model.use_case.GetFormatsToDownload
import com.brentvatne.offline_module.download.model.use_case.GetStreamKeyListDependsOnFormatDataJson
import com.brentvatne.offline_module.react.OfflineModuleEventEmitter
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.io.IOException

class Downloader {

    /**
     * Holds the helper between prepare and its callback so forceStop can release it; it is null
     * until downloadFile runs.
     */
    private var downloadHelper: DownloadHelper? = null

    /**
     * Set by forceStop and never cleared, so a stopped instance starts no further download.
     */
    private var forceStop = false

    fun downloadAsset(
        context: ReactContext, videoDto: VideoDto, drmUrl: String, userId: String, promise: Promise
    ) {
        Log.d("Download", "Downloading license for ${videoDto.url} from $drmUrl")
        // Loading the manifest and the license does blocking network reads on the calling thread.
        val licenseKey = downloadLicense(drmUrl, videoDto)
        if (licenseKey == null) {
            // A missing key resolves the promise with a message string rather than rejecting it,
            // so callers must check for true.
            promise.resolve("licenseKey is null, we can't download license for asset ${videoDto.url}")
            return
        }
        Log.d("Download", "License key downloaded")
        promise.resolve(true)
        // The promise has already resolved at this point, so its success only means that the
        // license was obtained.
        downloadFile(context, videoDto, licenseKey, userId)
    }

    @SuppressLint("LogNotTimber")
    private fun downloadLicense(
        drmUrl: String,
        videoDto: VideoDto
    ): ByteArray? {
        val manifestDataSourceFactory = DefaultHttpDataSource.Factory()
        try {
            val widevineInstance = OfflineLicenseHelper.newWidevineInstance(
                drmUrl, manifestDataSourceFactory, DrmSessionEventListener.EventDispatcher()
            )
            val dataSource = manifestDataSourceFactory.createDataSource()
            // Reads the manifest, then the first format carrying DRM init data in period 0. If no
            // format has it, the result is null and so is the returned key.
            val dashManifest: DashManifest = DashUtil.loadManifest(dataSource, Uri.parse(videoDto.url))
            val format: Format? = DashUtil.loadFormatWithDrmInitData(dataSource, dashManifest.getPeriod(0))
            return format
                ?.let(widevineInstance::downloadLicense)
        } catch (t: Throwable) {
            Log.e(Constant.TAG, "license error: $t")
            t.printStackTrace()
            return null
        }
    }

    fun forceStop() {
        forceStop = true
        // Releasing interrupts a pending prepare. If onPrepared still runs, it returns early on
        // the flag.
        downloadHelper?.release()
    }

    private fun downloadFile(
        context: ReactContext,
        videoDto: VideoDto,
        licenseKeyId: ByteArray,
        userId: String
    ) {
        if (forceStop) return
        val dataSourceFactory = DefaultHttpDataSource.Factory()
        val trackSelectionParameters =
            DefaultTrackSelector.ParametersBuilder(context)
                .setMaxVideoSize(1280, 720)
                .build()
        downloadHelper =
            DownloadHelper.forMediaItem(
                MediaItemFactory.buildMediaItem(context, videoDto.url, false),
                trackSelectionParameters,
                DefaultRenderersFactory(context),
                dataSourceFactory
            )

        // Preparation loads the media asynchronously and reports to exactly one of the two
        // callbacks below.
        downloadHelper!!.prepare(object : DownloadHelper.Callback {
            override fun onPrepared(helper: DownloadHelper) {
                if (forceStop) return

                val maxBitrate = videoDto.bitrate

                val formatsToDownload =
                    GetFormatsToDownload()(maxBitrate, helper)

                val formatDataJsonList =
                    GetFormatDataJsonListDependsOnFormatDataList()(formatsToDownload)

                val streamKeys =
                    GetStreamKeyListDependsOnFormatDataJson()(formatDataJsonList)

                // The request id is the URL, which both listeners compare against the downloads
                // they are told about.
                val downloadRequest = DownloadRequest.Builder(
                    videoDto.url,
                    Uri.parse(videoDto.url)
                ).setStreamKeys(streamKeys).build()

                // The final true asks the service to run in the foreground.
                DownloadService.sendAddDownload(
                    context,
                    LaminarDownloadService::class.java,
                    downloadRequest,
                    true
                )

                val downloadManager = DownloadManagerProvider.get(context)
                // A new listener pair is added for each prepared request, and each listener
                // removes itself when its download ends.
                downloadManager.addListener(
                    CompletionListener(
                        context,
                        videoDto,
                        licenseKeyId,
                        formatDataJsonList,
                        userId
                    )
                )
                downloadManager.addListener(
                    DownloadErrorListener(
                        videoDto.id,
                        context,
                        videoDto.url,
                        videoDto.assetName
                    )
                )
                // Undoes a pause left by an earlier network, storage or error stop, so every
                // paused download in the manager resumes too.
                downloadManager.resumeDownloads()
                // The request is already queued, so the helper is no longer needed.
                downloadHelper?.release()
            }

            // The promise has already resolved with true, so a preparation failure reaches
            // JavaScript as a download error event.
            override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                Log.v("DOWNLOAD", "download preparation failed", e)
                OfflineModuleEventEmitter.getSingleton(context).sendDownloadRequestError(videoDto.id, "$e", videoDto.assetName)
                downloadHelper?.release()
            }
        })
    }
}

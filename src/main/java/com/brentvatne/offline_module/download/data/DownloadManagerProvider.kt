/*
 * Lazily builds one DownloadManager shared by the process, using double-checked locking over a
 * volatile field. The manager reads and writes the shared SimpleCache and fetches over default
 * HTTP data sources. It keeps its download index in a newly created ExoPlayer database provider.
 * It allows up to 20 parallel downloads and runs only while a network is present and storage is
 * not low.
 */
package com.brentvatne.offline_module.download.data

import android.annotation.SuppressLint
import android.content.Context
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import java.util.concurrent.Executor

@SuppressLint("UnsafeOptInUsageError")
class DownloadManagerProvider {

    companion object {
        @Volatile
        private var instance: DownloadManager? = null
        private const val MAX_PARALLEL_DOWNLOADS = 20

        /**
         * The field is checked once without the lock and again inside it, so only the first caller
         * builds. Calling build directly makes a new manager each time.
         */
        operator fun get(context: Context): DownloadManager {
            return instance ?: synchronized(this) {
                instance ?: build(context).also {
                    instance = it
                }
            }
        }

        fun build(context: Context): DownloadManager {
            val databaseProvider = com.google.android.exoplayer2.database.ExoDatabaseProvider(context)
            val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            // Failures of individual download tasks are swallowed
            val downloadExecutor = Executor { command ->
                runCatching {
                    command.run()
                }
            }
            return DownloadManager(
                context, databaseProvider,
                CacheProvider.get(context),
                httpDataSourceFactory,
                downloadExecutor
            ).apply {
                setMaxParallelDownloads(MAX_PARALLEL_DOWNLOADS)
                // Both flags are OR-ed into one mask, and downloads pause whenever either
                // condition is not met.
                setRequirements(Requirements(Requirements.NETWORK or Requirements.DEVICE_STORAGE_NOT_LOW))
            }

        }
    }
}

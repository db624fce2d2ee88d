/*
 * Holds one process-wide SimpleCache in the download directory under the app's external files
 * folder. The cache is indexed through ExoDatabaseProvider and uses a no-op evictor, so downloaded
 * media is never evicted to save space.
 */
package com.brentvatne.offline_module.download.data

import android.annotation.SuppressLint
import android.content.Context
import com.brentvatne.offline_module.download.model.LaminarDownloadService
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File

class CacheProvider {

    companion object {
        @SuppressLint("UnsafeOptInUsageError")
        private lateinit var simpleCache: SimpleCache

        @SuppressLint("UnsafeOptInUsageError")
        @Synchronized
        fun get(context: Context): SimpleCache {
            if (!this::simpleCache.isInitialized) {
                simpleCache = SimpleCache(
                    File(context.getExternalFilesDir(null), LaminarDownloadService.DOWNLOAD_DIR),
                    NoOpCacheEvictor(),
                    ExoDatabaseProvider.get(context),
                )
            }
            return simpleCache
        }
    }
}

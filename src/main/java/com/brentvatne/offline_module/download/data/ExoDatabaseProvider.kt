/*
 * Keeps one lazily created ExoPlayer database provider, which CacheProvider uses as the index
 * store for its SimpleCache. The first call to get creates it, and later calls return that same
 * object.
 */
package com.brentvatne.offline_module.download.data

import android.annotation.SuppressLint
import android.content.Context

class ExoDatabaseProvider {

    companion object {
        @SuppressLint("UnsafeOptInUsageError")
        private lateinit var exoDatabaseProvider: com.google.android.exoplayer2.database.ExoDatabaseProvider

        @SuppressLint("UnsafeOptInUsageError")
        fun get(context: Context): com.google.android.exoplayer2.database.ExoDatabaseProvider {
            if (!this::exoDatabaseProvider.isInitialized) {
                exoDatabaseProvider = com.google.android.exoplayer2.database.ExoDatabaseProvider(context)
            }
            return exoDatabaseProvider
        }
    }
}

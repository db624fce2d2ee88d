/*
 * Returns one shared OfflineLicenseChecker, created from the given context on the first call.
 * Later calls ignore the context they pass.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context
import com.brentvatne.offline_module.download.model.OfflineLicenseChecker

object OfflineLicenseCheckerProvider {
    private lateinit var SINGLETON: OfflineLicenseChecker
    fun getSingleton(context: Context): OfflineLicenseChecker {
        return if (!::SINGLETON.isInitialized) {
            SINGLETON = OfflineLicenseChecker(context)
            SINGLETON
        } else {
            SINGLETON
        }
    }
}

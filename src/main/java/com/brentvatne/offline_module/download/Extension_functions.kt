/*
 * Maps one ExoPlayer Requirements flag to a readable name for logging.
 */
package com.brentvatne.offline_module.download

import com.google.android.exoplayer2.scheduler.Requirements

/**
 * The argument must be a single flag; a combined mask such as NETWORK or DEVICE_CHARGING falls
 * through to "unknown".
 */
fun Requirements.getName(requirements: Int): String {
    return when(requirements) {
        Requirements.NETWORK -> "NETWORK"
        Requirements.NETWORK_UNMETERED -> "NETWORK_UNMETERED"
        Requirements.DEVICE_IDLE -> "DEVICE_IDLE"
        Requirements.DEVICE_CHARGING -> "DEVICE_CHARGING"
        Requirements.DEVICE_STORAGE_NOT_LOW -> "DEVICE_STORAGE_NOT_LOW"
        else -> "unknown"
    }
}

package com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker

import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem

/**
 * Receives every registered key with its item plus all additional data, and turns them into one
 * string.
 */
interface Formatter {

    /** Return data formatted based on the current data tracked. */
    fun format(trackData: Map<String, DataTrackItem>, additionalData: Map<String, Any>): String
}

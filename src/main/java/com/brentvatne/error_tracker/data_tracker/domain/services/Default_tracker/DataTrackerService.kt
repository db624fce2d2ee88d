package com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker

import com.brentvatne.error_tracker.data_tracker.domain.use_case.CanKeyBeTracked
import com.brentvatne.error_tracker.data_tracker.util.DataTracker

/**
 * The Boolean results of registerTrackKey, track and addAdditionalData report whether the call
 * took effect, depending on whether the key is registered.
 */
interface DataTrackerService {

    /** Register a key to the data tracker that the client can use to track specific data.*/
    fun registerTrackKey(key: String, maxSize: Int): Boolean

    /**
     * Add data to the desired registered key.
     */
    fun track(key: String, data: Any): Boolean

    /**
     * Clear the track data and additional data associated with that data.
     */
    fun clear()

    /**
     * Removes all keys and values associated with them. All additional data is reset as well.
     */
    fun clearKeys()

    /**
     * Gets all formatted data that is currently being tracked from the formatter.
     */
    fun getData(formatter: Formatter): String

    /**
     * Add additional data / metrics that can optionally be formatted. Key must be registered to get
     * the data from the client.
     */
    fun addAdditionalData(key: String, value: Any): Boolean

    /**
     * Register a key for additional data values.
     */
    fun registerAdditionalDataKey(key: String): Boolean

    /**
     * Factory to allow instantiation of classes that implement this interface using a companion object.
     */
    companion object Factory {
        /**
         * Each call builds a new tracker with its own empty state; callers sharing data must keep
         * the same instance.
         */
        fun getInstance(): DataTrackerService {
            return DataTracker(CanKeyBeTracked())
        }
    }
}

package com.brentvatne.error_tracker.data_tracker.domain.services.order_data

import com.brentvatne.error_tracker.data_tracker.util.OrderDataTracker

/**
 * Tracks values in the order they are added across keys, plus separately registered additional
 * data.
 */
interface OrderDataTrackerService {

    /**
     * Set the value for an additional data key.
     */
    fun setAdditionalData(key: String, data: Any)

    /**
     * Set the max stack size for the keys stored in the tracker.
     */
    fun setMaxStackSize(value: Int)

    /**
     * Add data for the desired data key.
     */
    fun addOrderData(key: String, data: Any): Boolean

    /**
     * Clear the order data keys currently being tracked and their values.
     */
    fun clearAllData()

    /**
     * Clear the data for a specific key being tracked.
     */
    fun clearDataForKey(key: String)

    /**
     * Clear all the order data values associated with each key.
     */
    fun clearTrackData()

    /**
     * Clear the additional data values only.
     */
    fun clearAdditionalDataValues()

    /**
     * Register a key for additional data values.
     */
    fun registerAdditionalDataKey(key: String)

    /**
     * Gets all formatted order data that is currently being tracked.
     */
    fun getOrderData(formatter: OrderDataFormatterService): List<Map<String, String>>

    /**
     * Get all additional data that is currently being tracked.
     */
    fun getAdditionalData(formatter: AdditionalDataFormatterService): List<Map<String, String>>

    /**
     * Factory to allow instantiation of classes that implement this interface using a companion object.
     */
    companion object Factory {
        // Each call returns a new tracker with its own empty state.
        fun getInstance(): OrderDataTrackerService {
            return OrderDataTracker()
        }
    }
}

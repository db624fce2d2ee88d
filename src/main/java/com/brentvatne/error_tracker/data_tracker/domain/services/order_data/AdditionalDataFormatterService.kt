package com.brentvatne.error_tracker.data_tracker.domain.services.order_data

/**
 * Turns the additional data map into a list of string maps.
 */
interface AdditionalDataFormatterService {

    /** Return data formatted based on the current additional data that the client has provided. */
    fun format(data: HashMap<String, Any>): List<Map<String, String>>
}

/*
 * Converts each additional-data entry into its own single-entry map of key to value.toString(), in
 * the HashMap's iteration order.
 */
package com.brentvatne.error_tracker.data_tracker.util.formaters.order_data

import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.AdditionalDataFormatterService

internal class AdditionalDataFormatter : AdditionalDataFormatterService {
    override fun format(data: java.util.HashMap<String, Any>): List<Map<String, String>> {
        return data.map { hashMapOf<String, String>(it.key to it.value.toString()) }
    }
}

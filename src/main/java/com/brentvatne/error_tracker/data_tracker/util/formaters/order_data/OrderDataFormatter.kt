/*
 * Renders the order-data stack as a time-sorted list of single-entry maps, each keyed by the
 * entry's key and its HH:mm:ss time.
 */
package com.brentvatne.error_tracker.data_tracker.util.formaters.order_data

import com.brentvatne.error_tracker.data_tracker.domain.model.order_data.OrderDataItem
import com.brentvatne.error_tracker.data_tracker.domain.services.order_data.OrderDataFormatterService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Stack

internal class OrderDataFormatter : OrderDataFormatterService {
    override fun format(data: Stack<OrderDataItem>): List<Map<String, String>> {
        // sortedBy returns a new list and leaves the stack unchanged; for example, key seek at
        // 14:03:07 with data 12 becomes a map from "seek (14:03:07): " to "12".
        return data
            .sortedBy { it.time }
            .map { hashMapOf<String, String>(it.key + " (" + formatTimeToHours(it.time) + "): " to it.data.toString())}
    }

    private fun formatTimeToHours(time: Date): String {
        val sdf = SimpleDateFormat("HH:mm:ss")
        return sdf.format(time)
    }
}

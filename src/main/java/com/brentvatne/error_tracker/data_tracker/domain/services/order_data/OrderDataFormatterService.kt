package com.brentvatne.error_tracker.data_tracker.domain.services.order_data

import com.brentvatne.error_tracker.data_tracker.domain.model.order_data.OrderDataItem
import java.util.Stack

/**
 * Receives the order data stack, with the oldest entry at index 0, and returns one string map per
 * entry.
 */
interface OrderDataFormatterService {

    /** Return data formatted based on the keys of the client data and data associated with those keys.*/
    fun format(data: Stack<OrderDataItem>): List<Map<String, String>>
}

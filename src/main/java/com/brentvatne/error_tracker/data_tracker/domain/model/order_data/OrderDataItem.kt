/*
 * An immutable record of one keyed value and its time, printed as key, time, data.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model.order_data

import java.util.Date

data class OrderDataItem(val key: String, val time: Date, val data: Any) {

    override fun toString(): String {
        return "OrderDataItem(key=$key, time=$time, data=$data)"
    }
}

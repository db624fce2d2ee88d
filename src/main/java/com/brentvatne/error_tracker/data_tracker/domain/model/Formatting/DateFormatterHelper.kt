/*
 * A value record pairing a key with data and its time; toString lists all three.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model.Formatting

import java.util.Date

data class DateFormatterHelper(val key: String, val data: Any, val time: Date) {

    override fun toString(): String {
        return "DateFormatterHelper(key=$key, data=$data, time=$time)"
    }
}

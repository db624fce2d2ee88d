/*
 * Pairs a value with when it was tracked; toString shows only the 24-hour HH:mm:ss time.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model

import java.text.SimpleDateFormat
import java.util.Date

data class TrackEntity(val data: Any, val time: Date) {

    override fun toString(): String {
        val day = SimpleDateFormat("HH:mm:ss").format(time)
        return "event time: $day data: $data"
    }
}

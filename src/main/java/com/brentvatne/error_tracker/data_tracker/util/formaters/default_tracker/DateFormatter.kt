/*
 * Turns the default tracker's data into one report string. Every value from every DataTrackItem is
 * flattened into a DateFormatterHelper carrying its key, the values are sorted by time across all
 * keys, and each is rendered as a line. The additional-data map is embedded through its own
 * toString ahead of that list.
 */
package com.brentvatne.error_tracker.data_tracker.util.formaters.default_tracker

import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem
import com.brentvatne.error_tracker.data_tracker.domain.model.Formatting.DateFormatterHelper
import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.Formatter
import java.text.SimpleDateFormat
import java.util.Date

internal class DateFormatter: Formatter {
    override fun format(
        trackData: Map<String, DataTrackItem>,
        additionalData: Map<String, Any>
    ): String {
        return getFinalResult(
            getSortedListForTrackData(trackData),
            additionalData
        )
    }

    private fun getFinalResult(
        trackData: List<String>,
        additionalData: Map<String, Any>
    ): String {
        return "additional info: ${additionalData} trackedData: ${trackData}"
    }

    private fun getSortedListForTrackData(
        trackData: Map<String, DataTrackItem>
    ): List<String> {
        // Sorting is stable, so values with equal times keep the map's iteration order.
        return trackData
            .flatMap { it.value.getData().map { data -> DateFormatterHelper(it.value.key, data.data, data.time) } }
            .sortedBy { it.time }
            .map { getFormattedTrackDataToString(it) }
    }

    private fun formatTimeToHours(time: Date): String {
        // A new SimpleDateFormat is made on each call, so no instance of this non-thread-safe
        // class is shared. It uses the default time zone, and the date part is dropped from the
        // output.
        val sdf = SimpleDateFormat("HH:mm:ss")
        return sdf.format(time)
    }

    private fun getFormattedTrackDataToString(dateFormatterHelper: DateFormatterHelper): String {
        // For example, key seek with time 14:03:07 and data 12 yields a newline followed by "seek
        // 14:03:07 --- 12 ", including the trailing space.
        return "\n${dateFormatterHelper.key} ${formatTimeToHours(dateFormatterHelper.time)} --- ${dateFormatterHelper.data} "
    }
}

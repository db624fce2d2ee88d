/*
 * Keeps a registry of tracked keys, each owning a DataTrackItem that collects values, plus a map
 * of additional values whose registered keys start at Constant.NAN. Keys must be registered first:
 * track and addAdditionalData store nothing and return false for unknown keys. clear empties
 * values but keeps the keys, clearKeys drops both, and getData hands both maps to a Formatter to
 * build the report string.
 */
package com.brentvatne.error_tracker.data_tracker.util

import android.util.Log
import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem
import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.DataTrackerService
import com.brentvatne.error_tracker.data_tracker.domain.services.Default_tracker.Formatter
import com.brentvatne.error_tracker.data_tracker.domain.use_case.CanKeyBeTracked
import com.evronor.exo_error_tracker.data_tracker.Constant

internal class DataTracker(val canKeyBeTracked: CanKeyBeTracked) : DataTrackerService {
    private val trackData = HashMap<String, DataTrackItem>()
    private val additionalData = HashMap<String, Any>()

    override fun clear() {
        Log.d(Constant.TAG, "clear")
        trackData.forEach {
            it.value.clear()
        }
        // Overwriting the value of a key that is already present is not a structural change to the
        // HashMap, so this loop does not trip its concurrent-modification check.
        additionalData.forEach {
            additionalData[it.key] = Constant.NAN
        }
    }

    override fun clearKeys() {
        Log.d(Constant.TAG, "clear keys")
        trackData.clear()
        additionalData.clear()
    }

    override fun track(key: String, data: Any): Boolean {
        Log.d(Constant.TAG, "track key: ${key} :data: ${data}")
        val dataTrackItem = trackData[key];
        return if (dataTrackItem == null) false else {
            Log.d(Constant.TAG, "key exists: ${key}")
            dataTrackItem.add(data)
            true
        }
    }

    override fun getData(formatter: Formatter): String {
        Log.d(Constant.TAG, "getData")
        return formatter.format(trackData, additionalData)
    }

    override fun registerTrackKey(key: String, maxSize: Int): Boolean {
        // When canKeyBeTracked reports a hit, the existing item is kept and true is returned;
        // otherwise a new DataTrackItem with maxSize replaces any entry under key and false is
        // returned.
        return if (canKeyBeTracked(trackData, key)) {
            Log.d(Constant.TAG, "track key is already registered: ${key}")
            true
        } else {
            Log.d(Constant.TAG, "register new track key: ${key}")
            trackData[key] = DataTrackItem(key, maxSize)
            return false
        }
    }

    override fun registerAdditionalDataKey(key: String): Boolean {
        return if (additionalData.containsKey(key)) {
            Log.d(Constant.TAG, "additional data key exists: ${key}")
            true
        } else {
            Log.d(Constant.TAG, "register new additionalData key: ${key}")
            additionalData[key] = Constant.NAN
            return false
        }
    }

    override fun addAdditionalData(key: String, value: Any): Boolean {
        // Values are non-null by type and registered keys start at Constant.NAN, so this rejects
        // only keys that were never registered.
        return if (additionalData[key] == null) false else {
            additionalData[key] = value
            return true
        }
    }
}

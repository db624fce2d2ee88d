/*
 * Called like a function through invoke; it returns true only when the map already holds the key.
 */
package com.brentvatne.error_tracker.data_tracker.domain.use_case

import com.brentvatne.error_tracker.data_tracker.domain.model.DataTrackItem

class CanKeyBeTracked {
    internal operator fun invoke(map: HashMap<String, DataTrackItem>, key: String): Boolean {
        return map.containsKey(key)
    }
}

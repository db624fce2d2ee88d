/*
 * Copies Kotlin string maps into React Native bridge maps and arrays, keeping the map's iteration
 * order and the list's order. An empty list or map gives an empty array or map.
 */
package com.brentvatne.error_tracker.exo_tracker.util.player_event_emitter

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class KotlinToRnMapper() {
    fun mapKotlinMapListToRnArray(list: List<Map<String, String>>): WritableArray {
        val rnArray = Arguments.createArray()

        for (kotlinMap in list) {
            val rnMap = mapKotlinMapToRnMap(kotlinMap)
            rnArray.pushMap(rnMap)
        }

        return rnArray
    }

    fun mapKotlinMapToRnMap(map: Map<String, String>): WritableMap {
        val rnMap = Arguments.createMap()

        for ((key, value) in map) {
            rnMap.putString(key, value)
        }

        return rnMap
    }
}

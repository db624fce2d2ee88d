package com.brentvatne.testing

import com.brentvatne.stubs.RecordingReactContext
import com.facebook.react.bridge.ReadableMap

/** The payloads of the events emitted to JS under this name, oldest first. */
fun jsEvents(name: String): List<ReadableMap> =
    RecordingReactContext.events.filter { it.first == name }.map { it.second as ReadableMap }

/** The maps of an array field of a payload, as Kotlin maps. */
fun ReadableMap.maps(key: String): List<Map<String, Any?>> =
    getArray(key)!!.let { array -> (0 until array.size()).map { array.getMap(it)!!.toHashMap() } }

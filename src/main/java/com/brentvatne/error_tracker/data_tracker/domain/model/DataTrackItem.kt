/*
 * Holds a bounded, time-stamped history of values for one key; getData returns the stack itself.
 */
package com.brentvatne.error_tracker.data_tracker.domain.model

import java.util.Calendar
import java.util.Stack

class DataTrackItem(val key: String, private val maxSize: Int) {
    private val stack: Stack<TrackEntity> by lazy { Stack<TrackEntity>() }

    fun getData(): Stack<TrackEntity> {
        return stack
    }

    fun clear() {
        stack.clear()
    }

    fun add(trackData: Any) {
        // Drop the oldest entry once the limit is reached
        if (stack.size >= this.maxSize) {
            // Index 0 is the bottom, the oldest entry; a maxSize below 1 makes this throw on an
            // empty stack.
            stack.removeAt(0)
        }
        val currentTime = Calendar.getInstance().time
        val entity = TrackEntity(trackData, currentTime)
        stack.push(entity)
    }
}

/*
 * Repeats a task on the main thread. start posts it one period later, each run re-posts itself
 * after the task returns, and stop drops the pending post.
 */
package com.brentvatne.error_tracker.exo_tracker.util

import android.os.Handler
import android.os.Looper

class TaskLooper(
    val repetitionTime: Long,
    private val task: () -> Unit
) {
    private var handler = Handler(Looper.getMainLooper())
    private val runnable: Runnable = object : Runnable {
        override fun run() {
            task.invoke()
            handler.postDelayed(this, repetitionTime)
        }
    }

    fun start() {
        handler = Handler(Looper.getMainLooper())
        handler.postDelayed(runnable, repetitionTime)
    }

    fun stop() {
        handler.removeCallbacks(runnable)
        handler.removeCallbacksAndMessages(null)
    }
}

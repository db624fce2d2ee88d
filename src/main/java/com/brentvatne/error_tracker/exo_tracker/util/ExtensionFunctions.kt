package com.brentvatne.error_tracker.exo_tracker.util

/**
 * The class's simple name, by which errors are counted.
 */
fun Throwable.simpleName(): String = this::class.java.simpleName

/**
 * Integer division truncates: 119_999 ms gives 1 and 120_000 gives 2.
 */
fun Long.millisecondsToMinutes(): Long = this / 60_000L

package com.evronor.exo_error_tracker.data_tracker

internal object Constant {
    /**
     * TAG for DataTracker
     */
    const val TAG = "data_tracker"
    /**
     * символ для не установленной строкового значения.
     */
    const val NAN = "not set"
    /**
     * This value is an upper bound on the stack size.
     */
    const val DEFAULT_MAX_STACK_SIZE = 50
}

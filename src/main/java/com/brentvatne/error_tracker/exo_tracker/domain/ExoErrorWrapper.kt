/*
 * Wraps a Throwable, keeping it both as the error property and as the cause.
 */
package com.brentvatne.error_tracker.exo_tracker.domain

internal class ExoErrorWrapper(val error: Throwable) : Throwable(error)

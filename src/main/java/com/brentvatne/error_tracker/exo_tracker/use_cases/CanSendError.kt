/*
 * Decides whether an error may still be sent, based on how often its type was sent.
 */
package com.brentvatne.error_tracker.exo_tracker.use_cases

import javax.inject.Inject

import com.brentvatne.error_tracker.exo_tracker.util.simpleName

internal class CanSendError @Inject constructor() {

    operator fun invoke(
        sendErrors: Map<String, Int>,
        error: Throwable,
        maxTimesSendPerError: Int
    ): Boolean {
        val timesSent: Int? = sendErrors[error.simpleName()]
        // A missing entry means the type was never sent; otherwise its count must stay below the
        // limit.
        return timesSent == null || timesSent < maxTimesSendPerError
    }
}

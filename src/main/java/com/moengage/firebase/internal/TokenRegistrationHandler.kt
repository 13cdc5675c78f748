package com.moengage.firebase.internal

import java.util.concurrent.ScheduledExecutorService

/**
 * Keeps the pending retry of a push-token registration, shared by all instances. Registering a
 * token needs the push provider's library, which the app does not have here, so nothing schedules
 * a retry in this build; de-initialisation still cancels whatever is pending.
 */
internal object TokenRegistrationHandler {

    private var retryScheduler: ScheduledExecutorService? = null

    fun cancelTokenRegistrationRetry() {
        // Locked on the object so the shutdown and the reset happen as one step.
        synchronized(this) {
            // With no scheduler this does nothing, so repeated cancels are harmless.
            retryScheduler?.shutdownNow()
            retryScheduler = null
        }
    }
}

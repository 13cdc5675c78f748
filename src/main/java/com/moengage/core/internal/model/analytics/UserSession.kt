package com.moengage.core.internal.model.analytics

/**
 * The source a session came from (e.g. a campaign's utm source).
 */
data class TrafficSource(val source: String?)

data class UserSession(val sessionId: String, val startTime: String, val source: TrafficSource?) {
    /**
     * Volatile so an update on one thread is seen by readers on others.
     */
    @Volatile
    var lastActiveTime: Long = 0
}

package com.moengage.inapp.internal.model.enums

/**
 * Sync Type for frequency capped campaigns stored on device
 */
internal enum class UserFrequencyCappingActivitySyncType {
    /**
     * Activity sync runs on a schedule, or when the user logs out.
     */
    SCHEDULED,

    ON_LOGOUT
}

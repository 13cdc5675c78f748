package com.moengage.inapp.internal.model

/**
 * Why the in-app meta is synced. Only [IMMEDIATE] (an identity change) bypasses the sync interval,
 * and [SEGMENT_RE_EVALUATION] uses its own fixed interval; the others name the trigger.
 */
enum class SyncType {
    APP_OPEN,
    LOGOUT,
    TEST_INAPP,
    IMMEDIATE,
    SEGMENT_RE_EVALUATION,
}

package com.moengage.core.internal.data.reports

import kotlinx.serialization.Serializable

/** Why a report batch was synced. */
@Serializable
enum class ReportSyncTriggerPoint {
    /**
     * The value's name is sent as the batch meta's t_p when the batch is synced.
     */
    APP_BACKGROUND,
    USER_IDENTIFIER_SET_OR_UPDATE,
    LOGOUT,
    BATCH_SIZE_REACHED
}

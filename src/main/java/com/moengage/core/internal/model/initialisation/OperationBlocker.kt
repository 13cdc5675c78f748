package com.moengage.core.internal.model.initialisation

/**
 * A condition that keeps an SDK instance from operating.
 */
enum class OperationBlocker {
    /**
     * Each value names one reason the instance may not operate.
     */
    ACCOUNT_SUSPENDED,
    SDK_DISABLED,
    USER_STATE_CONTEXT_INVALID
}

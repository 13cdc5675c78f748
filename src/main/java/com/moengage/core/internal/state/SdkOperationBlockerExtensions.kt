@file:JvmName("SdkOperationBlockerManagerKt")

package com.moengage.core.internal.state

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.initialisation.OperationBlocker

/**
 * Returns the SDK operation blocker manager instance for the current SDK instance.
 *
 * This is an internal extension function that retrieves the cached instance
 * of [SdkOperationBlockerManager] associated with this [SdkInstance].
 *
 * @return The [SdkOperationBlockerManager] instance for this SDK instance
 */
internal fun SdkInstance
        .getSdkOperationBlockerManager(): SdkOperationBlockerManager {
    // Builds the manager on first use, which runs its init seeding.
    return SdkOperationBlockerManager.getInstance(this)
}

/**
 * Evaluates the account suspension status and updates the operational state accordingly.
 * If the account is suspended, the SDK is marked as not operational.
 * If the account is active, removes the account suspension blocker from operationBlockers.
 *
 * @param context Application context for accessing SDK repository
 */
fun SdkInstance.evaluateAccountSuspension(context: Context) {
    // Re-checks remote config. Call after it changes, or the cached blocker stays stale.
    getSdkOperationBlockerManager().evaluateAndUpdateInstanceStateBlocker(
        context,
        OperationBlocker.ACCOUNT_SUSPENDED
    )
 }

/**
 * Evaluates the SDK enabled state and updates the operational state accordingly.
 * If the SDK is disabled, the SDK is marked as not operational.
 * If the SDK is enabled, removes the SDK disabled blocker from operationBlockers.
 *
 * @param context Application context for accessing SDK repository
 */
fun SdkInstance.evaluateSdkStatus(context: Context) {
    getSdkOperationBlockerManager().evaluateAndUpdateInstanceStateBlocker(
        context,
        OperationBlocker.SDK_DISABLED
    )
}

/**
 * Evaluates the user context validity and updates the operational state accordingly.
 * If the user context is invalid, the SDK is marked as not operational.
 * If the user context is valid, removes the user context blocker from operationBlockers.
 *
 * @param context Application context for accessing SDK repository
 */
fun SdkInstance.evaluateUserContext(context: Context) {
    getSdkOperationBlockerManager().evaluateAndUpdateInstanceStateBlocker(
        context,
        OperationBlocker.USER_STATE_CONTEXT_INVALID
    )
}

/**
 * Checks if the SDK is currently blocked by the account suspension blocker.
 *
 * @see [OperationBlocker.ACCOUNT_SUSPENDED]
 * @return true if the account is active and SDK should proceed with operations, false if suspended
 */
fun SdkInstance.isAccountActive(): Boolean {
    // Answers from the cached set, not live config. It returns true for an instance whose
    // SDK_DISABLED was never evaluated.
    return getSdkOperationBlockerManager().isNotBlockedBy(OperationBlocker.ACCOUNT_SUSPENDED)
}

/**
 * Checks if the SDK is currently enabled.
 *
 * @see [OperationBlocker.SDK_DISABLED]
 * @return true if the SDK is enabled and can perform operations, false if disabled
 */
fun SdkInstance.isSdkEnabled(): Boolean {
    // No Context is needed because this reads only the cached blocker, not the repository.
    return getSdkOperationBlockerManager().isNotBlockedBy(OperationBlocker.SDK_DISABLED)
}

/**
 * Checks if the current user context valid.
 * @see [OperationBlocker.USER_STATE_CONTEXT_INVALID]
 *
 * @return true if the current user context is valid, false otherwise.
 */
fun SdkInstance.isSdkUserContextValid(): Boolean {
    // Stays false while registration is enabled and evaluateUserContext has not yet found the user
    // registered.
    return getSdkOperationBlockerManager().isNotBlockedBy(OperationBlocker.USER_STATE_CONTEXT_INVALID)
}

/**
 * Checks if the user is allowed to perform operations based on SDK state and user context.
 *
 * This function evaluates two conditions:
 * 1. SDK must be enabled and not disabled.
 * 2. User context must be valid (e.g., registration and authentication are valid).
 *
 * @receiver The SDK instance to check
 * @return true if SDK is enabled, not disabled, user context valid, and user registration/authentication are valid, otherwise false.
 */
fun SdkInstance.isUserActivityAllowed(): Boolean {
    // Ignores ACCOUNT_SUSPENDED. Each check locks separately, so state can change between them.
    return isSdkEnabled() && isSdkUserContextValid()
}

/**
 * Checks if the SDK is in an operational state.
 *
 * An SDK is considered operational when:
 * The account not suspended (isAccountActive() returns true) and SDK is enabled (isSdkEnabled() returns true)
 *
 * When this function returns false, it indicates that both should be enabled.
 *
 * Note: This is different from isOperational(), which checks the overall operational state
 * that may also include user context validity.
 *
 * @receiver The SDK instance to check
 * @return true if the account is active and SDK is enabled, false otherwise
 */
fun SdkInstance.isInstanceOperational(): Boolean = isAccountActive() && isSdkEnabled()

/**
 * Checks if the SDK instance is operational, meaning it can perform data operations.
 *
 * @return true if all blockers are cleared and the SDK is operational, false otherwise.
 * This function returns the current operational state derived from the operationBlockers set.
 */
fun SdkInstance.isOperational(): Boolean {
    // Stricter than isInstanceOperational(). Any blocker, including USER_STATE_CONTEXT_INVALID,
    // makes this false.
    return getSdkOperationBlockerManager().isOperational
}

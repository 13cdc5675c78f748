package com.moengage.core.internal.state

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.initialisation.OperationBlocker
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.coreRepository
import java.util.Collections

/**
 * Manager class for determining and tracking the operational state of an SDK instance.
 *
 * This manager is the central authority for checking if an SDK instance is currently blocked
 * from performing operations. It maintains a set of blockers and evaluates their state when
 * various conditions change (remote config, user registration, SDK enable/disable).
 *
 * The SDK is considered operational ([isOperational] returns true) only when all blockers
 * are cleared. When any blocker is added, the SDK should not perform data operations.
 *
 * Thread-safe implementation using synchronized access to the blockers set.
 *
 * @property sdkInstance The SDK instance this manager is associated with
 */
internal class SdkOperationBlockerManager constructor(private val sdkInstance: SdkInstance) {
    private val tag = "Core_SdkOperationBlockerManager"

    /**
     * Every blocker this class knows. Evaluating with the default re-checks all of them, including
     * SDK_DISABLED, which init never seeds.
     */
    private val defaultBlockers = mutableSetOf(
        OperationBlocker.ACCOUNT_SUSPENDED,
        OperationBlocker.SDK_DISABLED,
        OperationBlocker.USER_STATE_CONTEXT_INVALID
    )

    /**
     * Writes to this set and the isOperational update after them happen under lock. The
     * synchronized set alone would not keep a change and the isEmpty check together.
     */
    private val operationBlockers: MutableSet<OperationBlocker> =
        Collections.synchronizedSet(mutableSetOf())

    /**
     * Guards each evaluate step and each isBlockedBy/isNotBlockedBy read.
     */
    private val lock = Any()

    companion object {
        // One manager per instanceId, so callers sharing an id share blocker state.
        private val instanceProvider = CachedInstanceProvider<SdkOperationBlockerManager>()

        internal fun getInstance(sdkInstance: SdkInstance): SdkOperationBlockerManager {
            // The manager is keyed by instanceId only. The sdkInstance passed here is used only
            // when a new manager is built.
            return instanceProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
                SdkOperationBlockerManager(sdkInstance)
            }
        }

        internal fun removeInstance(instanceId: String) {
            instanceProvider.removeInstance(instanceId)
        }

        internal fun clearCache() {
            instanceProvider.clear()
        }
    }

    /**
     * Indicates whether the SDK instance is currently operational.
     *
     * Returns true only when the operationBlockers set is empty, meaning
     * no conditions are blocking data operations. Returns false if any blocker
     * is present in the set.
     */
    internal var isOperational: Boolean = true
        /**
         * Changed only in init and after each evaluation, always set to
         * operationBlockers.isEmpty().
         */
        private set

    init {
        // Init seeds only from config that needs no Context. SDK_DISABLED needs the repository, so
        // it stays absent until evaluateSdkStatus runs.
        if (!sdkInstance.remoteConfig.isAppEnabled()) {
            operationBlockers.add(OperationBlocker.ACCOUNT_SUSPENDED)
        }
        // With registration enabled the user context starts out invalid and blocks operations
        // until evaluateUserContext finds the user registered.
        if (sdkInstance.initConfig.userRegistrationConfig.isRegistrationEnabled) {
            operationBlockers.add(OperationBlocker.USER_STATE_CONTEXT_INVALID)
        }
        // Overwrites the initial true. For example, app enabled and registration off leaves the
        // set empty, so the result is true.
        isOperational = operationBlockers.isEmpty()
    }

    /**
     * Evaluates all provided blockers and updates their states accordingly.
     *
     * @param context the application context
     * @param blockers the set of blockers to evaluate (defaults to all default blockers)
     */
    internal fun evaluateAndUpdateInstanceStateBlockers(
        context: Context,
        blockers: Set<OperationBlocker> = defaultBlockers
    ) {
        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlockers() : " }
        // Each blocker takes the lock separately, so another thread can change state between two
        // blockers.
        blockers.forEach { blocker -> evaluateAndUpdateInstanceStateBlocker(context, blocker) }
    }

    /**
     * Evaluates whether a specific blocker condition is met and updates the blocker set accordingly.
     * This method adds or removes the blocker from the operation blockers set based on state.
     *
     * If the blocker condition no longer exists, it will be removed from the operationBlockers set.
     *
     * Thread-safe operation using synchronized lock.
     *
     * @param context the application context
     * @param blocker The specific operational blocker to evaluate and update
     */
    internal fun evaluateAndUpdateInstanceStateBlocker(context: Context, blocker: OperationBlocker) {
        // The lock is held across the condition check so that the add/remove and the isOperational
        // recompute form one step.
        synchronized(lock) {
            sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : $blocker" }
            // The when covers every OperationBlocker value, so a new value needs its own branch
            // here.
            when (blocker) {
                OperationBlocker.ACCOUNT_SUSPENDED -> {
                    if (isAccountActive()) {
                        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : Account is active." }
                        // Set add/remove are idempotent, so repeated evaluation with the same
                        // result changes nothing.
                        operationBlockers.remove(blocker)
                    } else {
                        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : Account is suspended." }
                        operationBlockers.add(blocker)
                    }
                }

                OperationBlocker.SDK_DISABLED -> {
                    if (isSdkEnabled(context)) {
                        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : SDK is enabled." }
                        operationBlockers.remove(blocker)
                    } else {
                        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : SDK is disabled." }
                        operationBlockers.add(blocker)
                    }
                }

                OperationBlocker.USER_STATE_CONTEXT_INVALID -> {
                    if (isUserStateContextValid(context)) {
                        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : User state context is valid." }
                        operationBlockers.remove(blocker)
                    } else {
                        sdkInstance.logger.log { "$tag evaluateAndUpdateInstanceStateBlocker() : User state context is invalid." }
                        operationBlockers.add(blocker)
                    }
                }
            }
            // Recomputed after every single-blocker change, so it reflects all blockers, not just
            // this one.
            isOperational = operationBlockers.isEmpty()
        }
    }

    /**
     * Checks if the SDK is currently blocked by a specific blocker.
     *
     * @param blocker The OperationBlocker to check
     * @return true if the SDK is blocked by the specified blocker, false otherwise
     */
    fun isBlockedBy(blocker: OperationBlocker): Boolean {
        // Reads cached state only. It does not re-check the underlying condition.
        return synchronized(lock) {
            operationBlockers.contains(blocker)
        }
    }

    /**
     * Checks if the SDK is NOT blocked by a specific blocker.
     *
     * @param blocker The OperationBlocker to check
     * @return true if the SDK is not blocked by the specified blocker, false otherwise
     */
    fun isNotBlockedBy(blocker: OperationBlocker): Boolean {
        return synchronized(lock) {
            operationBlockers.contains(blocker).not()
        }
    }

    /**
     * Reads remote config live, unlike SdkInstance.isAccountActive(), which reads the cached
     * blocker set.
     */
    internal fun isAccountActive(): Boolean {
        return sdkInstance.remoteConfig.isAppEnabled()
    }

    /**
     * Reads persisted state through the repository, which is why this check needs a Context.
     */
    internal fun isSdkEnabled(context: Context): Boolean {
        return sdkInstance.coreRepository(context).isSdkEnabled()
    }

    internal fun isUserStateContextValid(context: Context): Boolean {
        return CoreUtils.isUserRegistered(context, sdkInstance)
    }
}

/*
 * Decides whether an SDK instance's init configuration is unusable and, if so, tears that instance
 * down. shouldDeInitializeSDK runs three validators (network, storage and integration partner),
 * and each one reports problems through validate and returns false on failure. deInitialiseSDK
 * holds a class-wide lock while it detaches lifecycle observers and controller callbacks, then
 * cancels the instance's pending jobs. Only in the cancellation callback are modules
 * de-initialised, per-instance caches dropped and the instance unregistered. Module teardown runs
 * while the instance is still registered, so its instance count includes this one.
 */
package com.moengage.core.internal.initialisation

import android.app.Application
import com.moengage.analytics.internal.SessionHandler
import com.moengage.core.LogLevel
import com.moengage.core.config.NetworkRequestConfig
import com.moengage.core.config.StorageSecurityConfig
import com.moengage.core.exceptions.ModuleMissingError
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.debugger.crashtracker.CrashSyncHandler
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.featureusage.FeaturesUsageTracker
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.security.SecurityManager
import com.moengage.core.internal.state.SdkOperationBlockerManager
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.CoreUtility
import com.moengage.core.model.IntegrationPartner

class DeInitialisationHandler constructor(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DeInitialisationHandler"

    /**
     * The checks short-circuit at the first failure, so with a bad network config the storage and
     * partner validators never run.
     */
    fun shouldDeInitializeSDK(): Boolean {
        sdkInstance.logger.log { "$tag shouldDeInitializeSDK(): " }

        //check for network configuration, then storage configuration, then integration partner configuration
        return !isValidNetworkConfiguration(sdkInstance.initConfig.networkRequestConfig) ||
            !isValidStorageConfiguration(sdkInstance.initConfig.storageSecurityConfig) ||
            !isValidIntegrationPartnerConfiguration(sdkInstance.initConfig.integrationPartner)
    }

    fun deInitialiseSDK(application: Application) {
        try {
            // Synchronized, so concurrent de-initialisation is not happening.
            synchronized(DeInitialisationHandler::class) {
                sdkInstance.logger.log { "$tag deInitialiseSDK() : DeInitialisation started" }
                // Callbacks are detached before jobs are cancelled, so lifecycle events stop
                // reaching this instance before its work is torn down.
                LifecycleManager.deInitialiseObservers(application)
                CoreInstanceProvider.getControllerForInstance(sdkInstance)
                    .removeObserverCallbacks(application)

                // Runs once all pending jobs are cancelled.
                sdkInstance.taskHandler.cancelAllJobs {
                    sdkInstance.logger.log { "$tag executorShutdown(): " }
                    // This runs before SdkInstanceManager.removeInstance, so the last-instance
                    // check still counts this instance.
                    deInitialiseModulesIfRequired(application)

                    removeCache()
                    // Unregistering comes last, after the per-instance caches have been dropped.
                    SdkInstanceManager.removeInstance(sdkInstance)
                }

                sdkInstance.logger.log(LogLevel.INFO) { "$tag deInitialiseSDK(): DeInitialisation completed" }
            }
        } catch (t: Throwable) {
            // Failures are logged and swallowed, so the caller gets no sign that teardown did not
            // finish.
            sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag deInitialiseSDK() : " }
        }
    }

    /**
     * Removes the cached dependencies of the current instance.
     */
    private fun removeCache() {
        try {
            sdkInstance.logger.log { "$tag removeCache() : " }
            val instanceId = sdkInstance.instanceMeta.instanceId

            // Every removal is keyed by the same instance id, and one try wraps them all, so if
            // one call throws, the later removals are skipped.
            CoreInstanceProvider.removeInstance(instanceId)
            FeaturesUsageTracker.removeInstance(instanceId)
            AuthenticationHandler.removeInstance(instanceId)
            CrashSyncHandler.removeInstance(instanceId)
            StorageProvider.removeDataAccessorForInstance(instanceId)
            SdkOperationBlockerManager.removeInstance(instanceId)
            SessionHandler.removeInstance(instanceId)
            Notifier.removeInstance(instanceId)
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag removeCache() : " }
        }
    }

    /**
     * A method to de-initialise the modules based on active instances.
     * @param application Application instance.
     */
    private fun deInitialiseModulesIfRequired(
        application: Application
    ) {
        try {
            //de-initialise modules if this is the last active instance
            sdkInstance.logger.log { "$tag deInitialiseModulesIfRequired() : " }
            // With two registered instances the size is 2, so only the notification below runs,
            // and reports and cached notifier instances stay in place for the other instance.
            val isLastInstance = SdkInstanceManager.getAllInstances().size == 1
            if (isLastInstance) {
                ReportsManager.deInitialise(application.applicationContext)
            }
            // The notification goes out before the shared Notifier cache is cleared.
            Notifier.notifySdkDeInitialised(sdkInstance, isLastInstance)
            if (isLastInstance) Notifier.clearAllCachedInstances()
        } catch (e: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, e) { "$tag deInitialiseModulesIfRequired(): " }
        }
    }

    /**
     * Validates network configurations that are in place and reports missing modules.
     * @param networkConfig network Request configuration
     * @return true if the network configuration is valid
     */
    internal fun isValidNetworkConfiguration(networkConfig: NetworkRequestConfig): Boolean {
        val networkDataSecurityConfig = networkConfig.networkDataSecurityConfig
        val isEncryptionConfigValid = if (networkDataSecurityConfig.isEncryptionEnabled) {
            // Only the current environment's key is checked: a test instance needs the debug key
            // and any other needs the release key, so the unused key may be blank.
            val encryptionEncodedKey: String =
                if (sdkInstance.instanceMeta.isTestEnvironment) networkDataSecurityConfig.encryptionEncodedDebugKey
                else networkDataSecurityConfig.encryptionEncodedReleaseKey

            val hasEncodedKey = encryptionEncodedKey.isNotBlank()

            validate(IllegalStateException("Encryption Key can't be empty when the API Encryption is enabled")) {
                hasEncodedKey
            }

            validate(ModuleMissingError("API Encryption enabled but Security Module Missing")) {
                SecurityManager.hasModule()
            }

            // The result is recomputed from the same two checks, so it does not depend on what
            // validate returns.
            hasEncodedKey && SecurityManager.hasModule()
        } else {
            true
        }



        val networkAuthorizationConfig = networkConfig.networkAuthorizationConfig
        // Order matters here: enabling for all users without JWT is reported even if the security
        // module is also missing. For example, shouldEnableForAllUsers=true with
        // isJwtEnabled=false yields false with only that error.
        val isAuthorizationConfigValid =
            if (networkAuthorizationConfig.shouldEnableForAllUsers && !networkAuthorizationConfig.isJwtEnabled) {
                validate(IllegalStateException("To enable JWT Authorization for all users, isJwtEnabled should be true in NetworkAuthorizationConfig"))
                false
            } else if (networkAuthorizationConfig.isJwtEnabled && !SecurityManager.hasModule()) {
                // This branch is reached only when JWT is on, and JWT needs the security module
                // just as API encryption does.
                validate(ModuleMissingError("JWT Authorization enabled but Security Module Missing"))
                false
            } else true

        // The network config is valid only when both the encryption part and the authorization
        // part pass.
        return isEncryptionConfigValid && isAuthorizationConfigValid
    }

    /**
     * Checks if a valid configuration is there for the storage options.
     * Returns false if storage encryption is enabled but the security module is missing, true otherwise.
     * @param storageSecurityConfig the provided storage security config
     */
    internal fun isValidStorageConfiguration(storageSecurityConfig: StorageSecurityConfig): Boolean {
        // With storage encryption off, the security module is not required, so this is true
        // whatever modules are present.
        val isEncryptionConfigValid =
            if (storageSecurityConfig.storageEncryptionConfig.isEncryptionEnabled) {
                SecurityManager.hasModule()
            } else {
                true
            }
        validate(ModuleMissingError("Security Module is missing. Cannot enable Storage Encryption.")) { isEncryptionConfigValid }

        return isEncryptionConfigValid

    }

    /**
     * Verifies if appropriate library is on path for the selected integration
     */
    internal fun isValidIntegrationPartnerConfiguration(integrationPartner: IntegrationPartner?): Boolean {
        // A null partner falls into else and counts as valid, as does any partner other than these
        // two.
        val sdkExists = when (integrationPartner) {
            IntegrationPartner.M_PARTICLE -> {
                // The check looks up a class by name on the classpath, so the partner's kit
                // artifact must be bundled with the app.
                CoreUtility().verifyClassOnPath(arrayOf("com.moengage.mparticle.kits.MoEngageKit"))
            }
            IntegrationPartner.SEGMENT -> {
                CoreUtility().verifyClassOnPath(arrayOf("com.segment.analytics.kotlin.destinations.moengage.MoEngageDestination"))
            }
            else -> true
        }
        validate(ModuleMissingError("Integration artifact is missing for: $integrationPartner")) { sdkExists }
        return sdkExists
    }

}

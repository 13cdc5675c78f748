/*
 * Creates, registers and sets up one SDK instance per app id, and tears an instance down on
 * request. initialise runs its checks in order: a blank id fails, a second registration of an id
 * already in the registry fails, and an instance that the de-initialisation handler flags goes to
 * deInitialiseSDK. Setup of the stored config, the lifecycle observers and the modules then runs
 * on the caller's thread. Feature tracking, the authentication state, the config sync, the blocker
 * evaluation and the initialised notice are queued on the instance's task handler and run there in
 * that order.
 */
package com.moengage.core

import android.app.Application
import com.moengage.cards.core.internal.CardInstanceProvider
import com.moengage.cards.core.internal.CardModuleManager
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.campaignscore.CampaignsCoreManager
import com.moengage.core.internal.data.reports.ReportsManager
import com.moengage.core.internal.featureusage.CoreFeaturesProvider
import com.moengage.core.internal.featureusage.FeaturesUsageTracker
import com.moengage.core.internal.global.GlobalCache
import com.moengage.core.internal.initialisation.DeInitialisationHandler
import com.moengage.core.internal.initialisation.InitConfig
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.InstanceMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.model.remoteconfig.RemoteConfig
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.state.getSdkOperationBlockerManager
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.firebase.internal.FcmInstanceProvider
import com.moengage.trigger.evaluator.internal.TriggerEvaluatorInstanceProvider
import com.moengage.inapp.internal.InAppModuleManager

/**
 * Starts and stops SDK instances. Call [initialise] from the Application's onCreate.
 */
object SdkInitialiser {

    private const val tag = "Core_SdkInitialiser"

    /**
     * Builds the instance for [initConfig]'s app id, registers it and sets it up; the backend's
     * config is fetched on the instance's worker, then observers hear "SDK initialised".
     * @return false when the app id is blank or already initialised, or the config is invalid
     */
    @JvmStatic
    @JvmOverloads
    fun initialise(application: Application, initConfig: InitConfig, isDefaultInstance: Boolean = true): Boolean {
        // A blank id is rejected before any instance is built, so nothing is registered for it.
        if (initConfig.appId.isBlank()) {
            Logger.print(LogLevel.ERROR) { "$tag initialise() : App id is blank." }
            return false
        }
        // The instance starts with a default RemoteConfig, which loadStoredConfig below replaces
        // when a synced copy is stored.
        val sdkInstance = SdkInstance(InstanceMeta(initConfig.appId, isDefaultInstance, false), initConfig, RemoteConfig())
        // addInstance refuses an id that is already in the registry, so a repeat call returns
        // false and leaves the first instance in place.
        if (!SdkInstanceManager.addInstance(sdkInstance)) {
            Logger.print(LogLevel.WARN) { "$tag initialise() : ${initConfig.appId} is already initialised." }
            return false
        }
        val deInitialisationHandler = DeInitialisationHandler(sdkInstance)
        // This check runs after registration, so the instance is already in the registry when
        // deInitialiseSDK receives it.
        if (deInitialisationHandler.shouldDeInitializeSDK()) {
            deInitialisationHandler.deInitialiseSDK(application)
            return false
        }
        val context = application.applicationContext
        GlobalCache.applicationContext = context
        val controller = CoreInstanceProvider.getControllerForInstance(sdkInstance)
        // The stored config is loaded before the modules below are set up, so that setup runs with
        // the last synced values rather than the defaults.
        controller.loadStoredConfig(context)
        LifecycleManager.registerForObservers(application)
        ReportsManager.initialise()
        // Repeat calls do nothing, so each controller registers its foreground and background
        // callbacks at most once.
        controller.registerApplicationCallbacks(application)
        CampaignsCoreManager.setup(context, sdkInstance)
        FcmInstanceProvider.getStateObserver(sdkInstance)
        TriggerEvaluatorInstanceProvider.getStateObserver(context, sdkInstance)
        CardModuleManager.initialiseModule()
        CardInstanceProvider.getControllerForInstance(sdkInstance).setup(context)
        InAppModuleManager.initialiseModule(context, sdkInstance)
        // The config sync uses the interval from the loaded config, and the blocker evaluation
        // runs after it. Observers hear of initialisation only after both steps have run.
        sdkInstance.taskHandler.submitRunnable {
            FeaturesUsageTracker.getInstance(context, sdkInstance).setupUsageTracker(CoreUtils.getSdkVersion())
            CoreFeaturesProvider(context, sdkInstance).trackInitialisationConfigUsage()
            AuthenticationHandler.getInstance(sdkInstance).onSdkStateChanged(SdkStatus(CoreUtils.isSdkEnabled(context, sdkInstance)))
            controller.syncConfigIfRequired(context, sdkInstance.remoteConfig.syncInterval)
            sdkInstance.getSdkOperationBlockerManager().evaluateAndUpdateInstanceStateBlockers(context)
            Notifier.notifySdkInitialised(sdkInstance)
        }
        // True means the instance is registered and set up, but the queued worker steps may still
        // be pending.
        return true
    }

    /**
     * Stops the instance of [appId] and drops everything kept for it.
     */
    @JvmStatic
    fun deInitialise(application: Application, appId: String) {
        // An app id with no registered instance is ignored without a log.
        val sdkInstance = SdkInstanceManager.getSdkInstance(appId) ?: return
        DeInitialisationHandler(sdkInstance).deInitialiseSDK(application)
    }
}

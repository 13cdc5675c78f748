package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.getApplicationContext
import com.moengage.inapp.internal.repository.InAppRepository
import com.moengage.inapp.internal.repository.remote.ApiManager

/**
 * The composition root of the in-app module for each SDK instance; each object is created on first
 * use and kept until the instance is de-initialised.
 */
internal object InAppInstanceProvider {

    /**
     * Each cache is keyed by instance id.
     */
    private val controllerProvider = CachedInstanceProvider<InAppController>()
    private val repositoryProvider = CachedInstanceProvider<InAppRepository>()
    private val triggeredInAppHandlerProvider = CachedInstanceProvider<TriggeredInAppHandler>()

    fun getControllerForInstance(sdkInstance: SdkInstance): InAppController =
        controllerProvider.getOrPut(sdkInstance.instanceMeta.instanceId) { InAppController(sdkInstance) }

    /**
     * The context is used only when the repository is first created for the instance.
     */
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): InAppRepository {
        // Built once. Later calls with another context get the same repository.
        return repositoryProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            val appContext = getApplicationContext(context)
            InAppRepository(
                appContext,
                sdkInstance,
                ApiManager(sdkInstance, CoreInternalHelper.getInterceptorRequestHandlers(appContext, sdkInstance)),
            )
        }
    }

    fun getTriggeredInAppHandlerInstance(context: Context, sdkInstance: SdkInstance): TriggeredInAppHandler =
        triggeredInAppHandlerProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            // The context of the first call is the one kept. Later contexts are ignored.
            TriggeredInAppHandler(getApplicationContext(context), sdkInstance)
        }

    /**
     * All three are dropped, so a re-initialised instance starts with new objects.
     */
    fun removeInstance(instanceId: String) {
        controllerProvider.removeInstance(instanceId)
        repositoryProvider.removeInstance(instanceId)
        triggeredInAppHandlerProvider.removeInstance(instanceId)
    }

    /** Drops the objects of every instance. */
    fun clearAll() {
        controllerProvider.clear()
        repositoryProvider.clear()
        triggeredInAppHandlerProvider.clear()
    }
}

/*
 * Builds and caches one CoreRepository and one CoreController per instance id, so all callers for
 * an instance share them until removeInstance drops them. The repository joins a remote side,
 * whose ApiManager gets the instance's interceptor handlers, with a local side over the instance's
 * data accessor.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.repository.CoreRepository
import com.moengage.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.core.internal.repository.remote.ApiManager
import com.moengage.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.internal.storage.StorageProvider
import com.moengage.core.internal.utils.getApplicationContext

/**
 * The composition root of the core for each SDK instance.
 */
internal object CoreInstanceProvider {

    private val repositoryProvider = CachedInstanceProvider<CoreRepository>()

    private val controllerProvider = CachedInstanceProvider<CoreController>()

    /**
     * The first call for an instance id creates the controller, and later calls return that same
     * object.
     */
    fun getControllerForInstance(sdkInstance: SdkInstance): CoreController =
        controllerProvider.getOrPut(sdkInstance.instanceMeta.instanceId) { CoreController(sdkInstance) }

    /**
     * The context is used only when the repository is first created for the instance.
     */
    fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): CoreRepository {
        // The factory runs only while no repository is cached for the id, so the context of later
        // calls is not read.
        return repositoryProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            val appContext = getApplicationContext(context)
            CoreRepository(
                RemoteRepositoryImpl(
                    sdkInstance,
                    ApiManager(sdkInstance, CoreInternalHelper.getInterceptorRequestHandlers(appContext, sdkInstance))
                ),
                LocalRepositoryImpl(
                    appContext,
                    StorageProvider.getDataAccessorForInstance(appContext, sdkInstance),
                    sdkInstance
                ),
                sdkInstance
            )
        }
    }

    /**
     * Both caches drop the id, so the next lookup builds new objects from the SdkInstance passed
     * at that time.
     */
    fun removeInstance(instanceId: String) {
        repositoryProvider.removeInstance(instanceId)
        controllerProvider.removeInstance(instanceId)
    }
}

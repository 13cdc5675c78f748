/*
 * Holds one CardCache, one CardController and one CardRepository per SDK instance id. Each is
 * built lazily through CachedInstanceProvider.getOrPut on first request and reused afterwards. The
 * repository combines a remote side, built on an ApiManager with the core's interceptor handlers,
 * and a local side bound to the application context. removeInstance drops all three for an id, so
 * the next request builds fresh objects.
 */
package com.moengage.cards.core.internal

import android.content.Context
import com.moengage.cards.core.internal.repository.CardCache
import com.moengage.cards.core.internal.repository.CardRepository
import com.moengage.cards.core.internal.repository.local.LocalRepositoryImpl
import com.moengage.cards.core.internal.repository.remote.ApiManager
import com.moengage.cards.core.internal.repository.remote.RemoteRepositoryImpl
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.getApplicationContext

/*
 * This is a composition root of cards module for a specific instance of the SDK. All the dependencies required
 * for cards module should be resolved here.
 *
 */
object CardInstanceProvider {

    private val cacheProvider = CachedInstanceProvider<CardCache>()
    private val controllerProvider = CachedInstanceProvider<CardController>()
    private val repositoryProvider = CachedInstanceProvider<CardRepository>()

    internal fun getCacheForInstance(sdkInstance: SdkInstance): CardCache {
        // Keyed by instance id, so every caller for the same SDK instance shares one cache.
        return cacheProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            CardCache()
        }
    }

    internal fun getControllerForInstance(sdkInstance: SdkInstance): CardController {
        return controllerProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            CardController(sdkInstance)
        }
    }

    private fun createRepository(context: Context, sdkInstance: SdkInstance): CardRepository {
        // The repository is cached beyond this call, so it and the interceptor lookup get the
        // context from getApplicationContext rather than the caller's context.
        val appContext = getApplicationContext(context)
        return CardRepository(
            remoteRepository = RemoteRepositoryImpl(
                apiManager = ApiManager(
                    sdkInstance = sdkInstance,
                    interceptorRequestHandlers = CoreInternalHelper.getInterceptorRequestHandlers(appContext, sdkInstance)
                ),
                sdkInstance = sdkInstance
            ),
            localRepository = LocalRepositoryImpl(
                context = appContext,
                sdkInstance = sdkInstance
            ),
            sdkInstance = sdkInstance
        )
    }

    internal fun getRepositoryForInstance(context: Context, sdkInstance: SdkInstance): CardRepository {
        // The passed context is used only when no repository exists yet for this id; later calls
        // ignore it.
        return repositoryProvider.getOrPut(sdkInstance.instanceMeta.instanceId) {
            createRepository(context, sdkInstance)
        }
    }

    /**
     * Drops the cache, controller and repository for the id; any later get* call recreates them
     * from scratch.
     */
    fun removeInstance(instanceId: String) {
        cacheProvider.removeInstance(instanceId)
        controllerProvider.removeInstance(instanceId)
        repositoryProvider.removeInstance(instanceId)
    }
}

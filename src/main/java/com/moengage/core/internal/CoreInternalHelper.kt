/*
 * Gives other modules read access to an instance's core state. Each call hands off to storage,
 * session attributes, authentication or the cached repository.
 */
package com.moengage.core.internal

import android.content.Context
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.model.InSessionAttributes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.database.DataAccessor
import com.moengage.core.internal.rest.interceptor.AUTHENTICATION_HANDLER_KEY
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.storage.StorageProvider

/**
 * What the modules read from core.
 */
object CoreInternalHelper {

    /**
     * Comes from the same storage provider that the core repository's local side is built on.
     */
    internal fun getDataAccessor(context: Context, sdkInstance: SdkInstance): DataAccessor =
        StorageProvider.getDataAccessorForInstance(context, sdkInstance)

    /**
     * A new handler is built on every call.
     */
    internal fun getInSessionAttributes(context: Context, sdkInstance: SdkInstance): InSessionAttributes =
        MoEngageInSessionAttributesHandler(sdkInstance).getInSessionAttributes(context)

    /**
     * The map has one entry, the instance's authentication handler under
     * AUTHENTICATION_HANDLER_KEY; the ApiManager of the core repository receives this map.
     */
    internal fun getInterceptorRequestHandlers(context: Context, sdkInstance: SdkInstance): Map<String, InterceptorRequestHandler> =
        mapOf(AUTHENTICATION_HANDLER_KEY to AuthenticationHandler.getInstance(sdkInstance))

    /**
     * A null identity map from the repository becomes an empty map, so callers never get null
     * here.
     */
    fun getUserIdentities(context: Context, sdkInstance: SdkInstance): Map<String, String> =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserIdentity().orEmpty()

    fun getUserUniqueId(context: Context, sdkInstance: SdkInstance): String? =
        CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserAttributeUniqueId()
}

/*
 * Decides whether an outbound request carries JWT authentication, and when it does, adds
 * interceptors that attach the token before the request and react to authorization failures after
 * it. Both adders fetch the same cached AuthenticationHandler for the instance, so the failure
 * interceptor acts on the same token state that the pre-processor reads.
 */
package com.moengage.core.internal.authentication

import android.content.Context
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.data.isUserIdentified
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.interceptor.AuthorizationFailureInterceptor
import com.moengage.core.internal.rest.interceptor.AuthorizationInterceptor
import com.moengage.core.internal.rest.interceptor.Interceptor

/**
 * if [shouldAuthenticate] is true, then the [AuthorizationInterceptor] will be added as pre-processor.
 * else no authentication artifacts would be sent with the request.
 */
internal fun addPreProcessorAuthenticationInterceptor(
    sdkInstance: SdkInstance,
    shouldAuthenticate: Boolean,
    interceptors: MutableList<Interceptor>
): MutableList<Interceptor> {
    // The passed list is changed in place and then returned; when shouldAuthenticate is false it
    // comes back unchanged.
    return interceptors.apply {
        if (shouldAuthenticate) {
            val authenticationInterceptor =
                AuthorizationInterceptor(AuthenticationHandler.getInstance(sdkInstance))
            add(authenticationInterceptor)
        }
    }
}

/**
 * if [shouldAuthenticate] is true, then the [AuthorizationFailureInterceptor] will be added as post-processor.
 */
internal fun addPostProcessorAuthenticationInterceptor(
    sdkInstance: SdkInstance,
    shouldAuthenticate: Boolean,
    interceptors: MutableList<Interceptor>
): MutableList<Interceptor> {
    return interceptors.apply {
        if (shouldAuthenticate) {
            val authorizationFailureInterceptor =
                AuthorizationFailureInterceptor(AuthenticationHandler.getInstance(sdkInstance))
            add(authorizationFailureInterceptor)
        }
    }
}

internal fun shouldEnableAuthenticationForRequest(
    context: Context,
    sdkInstance: SdkInstance,
    shouldAuthenticate: Boolean
): Boolean = with(sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig) {
    // All three parts must hold. For example, with JWT enabled, shouldAuthenticate true and
    // shouldEnableForAllUsers false, the result is still false for a user who is not identified.
    isJwtEnabled && shouldAuthenticate
            && (shouldEnableForAllUsers || isUserIdentified(context, sdkInstance))
}

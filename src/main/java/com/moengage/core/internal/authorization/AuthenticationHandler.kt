/*
 * Keeps the JWT token and the per-session failure count for one SDK instance, and turns
 * authentication failures into token invalidation and listener callbacks. Callers store a token
 * with processJwtToken, and interceptors read it through getTokenData or isTokenActive and report
 * rejections through onAuthenticationFailure. That method marks the matching token inactive and
 * counts the failure. The count goes back to zero when the app moves to the background or the user
 * changes, and a user change also drops the token. The companion's cache creates one handler per
 * instance id on first use.
 */
package com.moengage.core.internal.authorization

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.cache.CachedInstanceProvider
import com.moengage.core.internal.debugger.validate
import com.moengage.core.internal.lifecycle.LifecycleManager
import com.moengage.core.internal.listeners.AppBackgroundListenerInternal
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.SdkStatus
import com.moengage.core.internal.model.network.authentication.AuthenticationErrorResponse
import com.moengage.core.internal.rest.NetworkAuthenticationData
import com.moengage.core.internal.rest.interceptor.InterceptorRequestHandler
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.model.authentication.AuthenticationData
import com.moengage.core.model.authentication.OnAuthenticationError
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Handles authentication for outbound requests
 */
internal class AuthenticationHandler(private val sdkInstance: SdkInstance) :
    AppBackgroundListenerInternal, InterceptorRequestHandler {

    /**
     * Set by registerAuthenticationErrorListener; while it is null, notifyOnFailure delivers
     * nothing.
     */
    private var errorListener: OnAuthenticationError? = null

    private val tag = "Core_AuthenticationHandler"

    /**
     * Incremented only when invalidateToken actually swaps the stored token, and cleared by
     * resetFailureCount.
     */
    private val failureCountInSession = AtomicInteger(0)

    /**
     * Null until a token is processed, and null again after onUserChange. Stored values are
     * replaced whole rather than changed, which lets compareAndSet detect a token stored at the
     * same time.
     */
    private var tokenData = AtomicReference<JwtTokenData>()

    internal fun initialiseListeners() {
        with(sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig) {
            // Without JWT no background listener is registered, so onAppBackground is never called
            // for this handler.
            if (!isJwtEnabled) {
                sdkInstance.logger.log(LogLevel.WARN) {
                    "$tag initialiseListeners(): Authorization is not enabled"
                }
                return
            }
            LifecycleManager.addBackgroundListener(this@AuthenticationHandler)
        }
    }

    /**
     * Initialise the authentication handler and register for
     * background change listener
     */
    internal fun onSdkStateChanged(sdkStatus: SdkStatus) {
        with(sdkInstance) {
            // The SDK must be enabled and JWT must be configured; initialiseListeners then repeats
            // the JWT check.
            if (!sdkStatus.isEnabled ||
                !initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled
            ) {
                logger.log(LogLevel.WARN) {
                    "$tag onSdkStateChanged(): checks failed, cannot process further"
                }
                return
            }
            logger.log(LogLevel.DEBUG) {
                "$tag onSdkStateChanged(): Will validate device if needed"
            }

            initialiseListeners()
        }
    }

    /**
     * Resets the failure count when the app goes to the background.
     */
    override fun onAppBackground(context: Context) {
        try {
            resetFailureCount()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag onAppBackground() : "
            }
        }
    }

    /**
     * On user change remove the cached token and reset the failure count.
     */
    internal fun onUserChange() {
        try {
            if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
                sdkInstance.logger.log {
                    "$tag onUserChange(): Authorization is not enabled"
                }
                return
            }
            sdkInstance.logger.log {
                "$tag onUserChange(): Removing the cached token"
            }
            // Clearing the token makes isTokenActive false and getTokenData null until a token for
            // the new user is processed.
            tokenData.set(null)
            resetFailureCount()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag onUserChange(): "
            }
        }
    }

    internal fun processAuthenticationData(data: AuthenticationData) {
        // Only the Jwt variant is acted on here; its token and identifier go straight to
        // processJwtToken.
        when (data) {
            is AuthenticationData.Jwt -> processJwtToken(data.token, data.userIdentifier)
        }
    }

    internal fun processJwtToken(token: String, userIdentifier: String) {
        if (!sdkInstance.initConfig.networkRequestConfig.networkAuthorizationConfig.isJwtEnabled) {
            sdkInstance.logger.log(LogLevel.WARN) {
                "$tag processJwtToken(): Authorization is not enabled"
            }
            validate(IllegalStateException("Authorization is not enabled"))
            return
        }

        // Values made only of whitespace count as blank, so a token such as "  " is rejected and
        // any previously stored token stays in place.
        if (token.isBlank() || userIdentifier.isBlank()) {
            sdkInstance.logger.log(LogLevel.WARN) {
                "$tag processJwtToken(): Invalid token or user identifier"
            }
            return
        }

        sdkInstance.logger.log {
            "$tag processJwtToken() : userIdentifier: $userIdentifier"
        }

        // A fresh active entry replaces whatever was stored, including an inactive copy left by
        // invalidateToken, and the failure count is not touched.
        tokenData.set(
            JwtTokenData(
                token = token,
                userIdentifier = userIdentifier,
                isActive = true
            )
        )
        sdkInstance.logger.log {
            "$tag processJwtToken(): Token processed"
        }
    }

    /**
     * False when no token is stored or when the stored one was marked inactive after a failure.
     */
    internal fun isTokenActive(): Boolean = tokenData.get()?.isActive == true

    /**
     * Returns the current token for the SDK
     */
    internal fun getTokenData(): JwtTokenData? {
        return tokenData.get()
    }

    internal fun getFailureCountInSession(): Int {
        return failureCountInSession.get()
    }

    private fun invalidateToken(data: NetworkAuthenticationData.Jwt): Boolean {
        sdkInstance.logger.log {
            "$tag invalidateToken() : $data"
        }
        val currentTokenData = tokenData.get()
        sdkInstance.logger.log {
            "$tag invalidateToken() : Current Token: $currentTokenData"
        }
        // The check ignores isActive. A failure that reports an already inactive token therefore
        // matches again, the swap succeeds with another inactive copy, and the failure is counted
        // again.
        if (
            currentTokenData?.token == data.token &&
            currentTokenData.userIdentifier == data.identifier
        ) {
            sdkInstance.logger.log {
                "$tag invalidateToken(): Invalidating token"
            }
            // The token is kept but marked inactive, so getTokenData still returns it. The swap
            // fails when another token was stored since the check, and that token stays active.
            return tokenData.compareAndSet(
                currentTokenData,
                currentTokenData.copy(
                    isActive = false
                )
            )
        }
        // A failure reported for an older token or for another user leaves the current token as it
        // is and is not counted.
        sdkInstance.logger.log {
            "$tag invalidateToken(): Token/UserIdentifier mismatch, not invalidating the token"
        }
        return false
    }

    /**
     * in case of authentication failure, the following steps will be done:-
     * - Invalidate the token in the cache, if the mismatched token
     * and userIdentifier is the same as the one in the cache
     */
    internal fun onAuthenticationFailure(data: NetworkAuthenticationData) {
        sdkInstance.logger.log {
            "$tag onAuthenticationFailure() : data: $data"
        }
        when (data) {
            is NetworkAuthenticationData.Jwt -> {
                // Example: token t is stored for user u and a failure reports t and u, so the
                // token becomes inactive and the count goes from 0 to 1. A failure that reports a
                // different token leaves both unchanged.
                val hasInvalidated = invalidateToken(data)
                sdkInstance.logger.log {
                    "$tag onAuthenticationFailure() : hasInvalidated: $hasInvalidated"
                }
                if (hasInvalidated) {
                    failureCountInSession.incrementAndGet()
                }
            }
        }
    }

    internal fun registerAuthenticationErrorListener(listener: OnAuthenticationError?) {
        errorListener = listener
    }

    /**
     * Notifies the registered error listener about the authentication failure.
     */
    internal fun notifyOnFailure(
        response: AuthenticationErrorResponse
    ) {
        try {
            // The error is built before the listener is checked, so an exception while mapping it
            // is logged by the catch even when no listener is registered.
            val authenticationError = getAuthenticationErrorFromResponse(
                error = response,
                sdkInstance = sdkInstance
            )
            errorListener?.let {
                sdkInstance.logger.log {
                    "$tag notifyOnFailure(): Notifying error listener $it"
                }
                // The listener is invoked through CoreUtils.postOnMainThread rather than directly
                // on the calling thread.
                CoreUtils.postOnMainThread {
                    it.onError(authenticationError)
                }
            }
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(LogLevel.ERROR, throwable) {
                "$tag notifyOnFailure() : "
            }
        }
    }

    internal fun resetFailureCount() {
        failureCountInSession.set(0)
    }

    companion object {

        /**
         * Key: InstanceId
         * Value: AuthenticationHandler
         */
        private val provider = CachedInstanceProvider<AuthenticationHandler>()

        /**
         * Keyed by instance id, so every caller that passes the same instance shares one token and
         * one failure count. removeInstance drops the handler, and the next call starts with no
         * token.
         */
        internal fun getInstance(sdkInstance: SdkInstance) = provider
            .getOrPut(sdkInstance.instanceMeta.instanceId) {
                AuthenticationHandler(sdkInstance)
            }

        internal fun removeInstance(instanceId: String) {
            provider.removeInstance(instanceId)
        }
    }
}

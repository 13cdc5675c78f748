package com.moengage.core.analytics

import android.content.Context
import com.moengage.core.Properties
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.UserIdentificationHandler
import com.moengage.core.internal.authorization.AuthenticationHandler
import com.moengage.core.internal.data.DataTracker
import com.moengage.core.internal.data.userattributes.UserIdentityHandler
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.Attribute
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.Notifier

/**
 * The app's calls to track events and user data. Each call finds its instance by id (the default
 * instance when none is given) and does its work on the instance's worker.
 */
object MoEAnalyticsHelper {

    private const val tag = "Core_MoEAnalyticsHelper"

    /**
     * The attribute name the unique id is tracked and stored under.
     */
    private const val UNIQUE_ID_ATTRIBUTE = "USER_ATTRIBUTE_UNIQUE_ID"

    fun trackEvent(context: Context, eventName: String, properties: Properties, instanceId: String) {
        withInstance(instanceId) { DataTracker(it).trackEvent(context, eventName, properties) }
    }

    /**
     * A null instanceId picks the default instance; the other calls here require an id.
     */
    @JvmOverloads
    fun setUserAttribute(context: Context, attributeName: String, attributeValue: Any, instanceId: String? = null) {
        withInstance(instanceId) { trackUserAttribute(context, it, Attribute(attributeName, attributeValue)) }
    }

    fun setUniqueId(context: Context, uniqueId: Any, instanceId: String) {
        withInstance(instanceId) { sdkInstance ->
            val uid = uniqueId.toString()
            // A unique id equal to the stored one is dropped: nothing is tracked, stored or
            // notified.
            if (!onUniqueIdChange(context, sdkInstance, uid)) return@withInstance
            val attribute = Attribute(UNIQUE_ID_ATTRIBUTE, uid)
            // An identity stores the unique id with the identity, after the pending data is batched.
            if (!UserIdentityHandler(sdkInstance).isUserAttributeAnIdentity(attribute)) {
                CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).storeUserAttributeUniqueId(uid)
            }
            trackUserAttribute(context, sdkInstance, attribute)
            Notifier.onUserUniqueIdSet(sdkInstance, uid)
            UserIdentificationHandler(sdkInstance).handleUserIdentified(context)
        }
    }

    /**
     * Renames the current unique id; without one there is nothing to rename.
     */
    fun setAlias(context: Context, alias: String, instanceId: String) {
        withInstance(instanceId) { sdkInstance ->
            val currentUid = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserAttributeUniqueId()
            if (currentUid.isNullOrBlank() || alias.isBlank() || currentUid == alias) {
                sdkInstance.logger.log { "$tag setAlias() : No unique id to alias, or same alias." }
                return@withInstance
            }
            UserIdentityHandler(sdkInstance).onAliasTracked(context, currentUid, alias)
            Notifier.onUserUniqueIdSet(sdkInstance, alias)
        }
    }

    fun identifyUser(context: Context, identity: String, instanceId: String) {
        withInstance(instanceId) { sdkInstance ->
            onUniqueIdChange(context, sdkInstance, identity)
            // Runs even when identity equals the stored unique id; the result of onUniqueIdChange
            // is ignored. That call only drops the old user's authentication when the ids differ.
            UserIdentityHandler(sdkInstance).identifyUser(context, mapOf("uid" to identity))
            UserIdentificationHandler(sdkInstance).handleUserIdentified(context)
        }
    }

    /**
     * An attribute that the backend counts as an identity updates the user's identity; any other is
     * only tracked.
     */
    private fun trackUserAttribute(context: Context, sdkInstance: SdkInstance, attribute: Attribute) {
        val identityHandler = UserIdentityHandler(sdkInstance)
        // Passed as a lambda so that, for identities, the identity handler decides when tracking
        // happens.
        val track = { DataTracker(sdkInstance).trackUserAttribute(context, attribute) }
        if (identityHandler.isUserAttributeAnIdentity(attribute)) {
            identityHandler.onUserAttributeTracked(context, attribute, track)
        } else {
            track()
        }
    }

    /**
     * Another unique id than the stored one is another user: the token kept for the last one goes.
     * @return false when [uid] is the stored unique id
     */
    private fun onUniqueIdChange(context: Context, sdkInstance: SdkInstance, uid: String): Boolean {
        val storedUid = CoreInstanceProvider.getRepositoryForInstance(context, sdkInstance).getUserAttributeUniqueId()
        // Setting a first unique id, with none stored, is not a user change, so authentication is
        // kept.
        if (storedUid != null && storedUid != uid) AuthenticationHandler.getInstance(sdkInstance).onUserChange()
        // Also true on a first set, when nothing is stored yet.
        return storedUid != uid
    }

    private fun withInstance(instanceId: String?, action: (SdkInstance) -> Unit) {
        // A null id means the default instance; an unknown id drops the call with only a log line.
        val sdkInstance = if (instanceId == null) SdkInstanceManager.getDefaultInstance() else SdkInstanceManager.getSdkInstance(instanceId)
        if (sdkInstance == null) {
            Logger.print { "$tag withInstance() : Instance not initialised: $instanceId" }
            return
        }
        // The action runs on the worker, so the caller returns before anything is tracked.
        sdkInstance.taskHandler.submitRunnable { action(sdkInstance) }
    }
}

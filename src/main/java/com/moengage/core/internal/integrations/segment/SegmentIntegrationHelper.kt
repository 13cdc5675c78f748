/*
 * Forwards calls from a Segment integration to the core SDK. Each public method logs its inputs
 * and passes one action to `execute`. `execute` resolves the `SdkInstance`: by workspace id when
 * one is given, otherwise the instance registered for the Segment partner. Events and attributes
 * go through a single shared `SegmentTrackingHandler`. Identity, alias, logout and anonymous-id
 * calls go to core helpers, keyed by the resolved instance's id. A failure inside an action is
 * logged on that instance's logger and not rethrown. When no instance is found, the call is logged
 * and dropped.
 */
package com.moengage.core.internal.integrations.segment

import android.app.Application
import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.MoECoreHelper
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.SdkInstanceManager
import com.moengage.core.internal.integrations.MoEIntegrationHelper
import com.moengage.core.internal.integrations.initializeForPartner
import com.moengage.core.internal.integrations.trackAnonymousId
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.model.IntegrationPartner
import org.json.JSONObject

/**
 * The constructor's context is the one passed to every action, not the `Application` given to
 * `initialize`.
 */
class SegmentIntegrationHelper(private val context: Context) {

    internal val tag = "Core_SegmentIntegrationHelper"

    /**
     * One handler instance serves every tracking call made through this helper.
     */
    private val trackingHandler = SegmentTrackingHandler()

    fun initialize(application: Application, workspaceId: String?, integrationMeta: IntegrationMeta) {
        Logger.print { "$tag initialize() : Workspace Id: $integrationMeta" }
        // The integration meta is recorded under the resolved instance's id, so it lands on the
        // same instance that the partner setup just ran on.
        execute(workspaceId) { instance ->
            application.initializeForPartner(instance)
            MoEIntegrationHelper.addIntegrationMeta(integrationMeta, instance.instanceMeta.instanceId)
        }
    }

    fun trackEvent(eventName: String, properties: JSONObject, workspaceId: String?) {
        Logger.print { "$tag trackEvent() : EventName: $eventName, properties: $properties, workspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            trackingHandler.trackEvent(context, eventName, properties, instance)
        }
    }

    fun trackUserAttributes(userAttributes: Map<String, Any>, workspaceId: String?) {
        Logger.print { "$tag trackUserAttributes() : user attributes $userAttributes, workspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            trackingHandler.trackUserAttribute(context, instance, userAttributes)
        }
    }

    /**
     * Wrapping the pair in a one-entry map sends a single attribute down the same path as
     * `trackUserAttributes`.
     */
    fun trackUserAttribute(name: String, value: Any, workspaceId: String?) {
        Logger.print { "$tag trackUserAttribute() : Name: $name, value: $value, workspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            trackingHandler.trackUserAttribute(context, instance, mapOf(name to value))
        }
    }

    fun setUniqueId(uniqueId: Any, workspaceId: String?) {
        Logger.print { "$tag setUniqueId() : UniqueId: $uniqueId, workspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            MoEAnalyticsHelper.setUniqueId(context, uniqueId, instance.instanceMeta.instanceId)
        }
    }

    fun setAlias(alias: String, workspaceId: String?) {
        Logger.print { "$tag setAlias() : Alias : $alias, WorkspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            MoEAnalyticsHelper.setAlias(context, alias, instance.instanceMeta.instanceId)
        }
    }

    /**
     * Inside the lambda, the three-argument call resolves to the top-level
     * `trackAnonymousId(context, sdkInstance, anonymousId)`, not to this two-argument member. Any
     * exception it throws is caught and logged by `execute`.
     */
    fun trackAnonymousId(anonymousId: String, workspaceId: String?) {
        Logger.print { "$tag trackAnonymousId() : AnonymousId: $anonymousId, workspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            trackAnonymousId(context, instance, anonymousId)
        }
    }

    fun logout(workspaceId: String?) {
        Logger.print { "$tag logout() : WorkspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            MoECoreHelper.logoutUser(context, instance.instanceMeta.instanceId)
        }
    }

    fun identifyUser(identity: String, workspaceId: String?) {
        Logger.print { "$tag identifyUser() : Identity: $identity, workspaceId: $workspaceId" }
        execute(workspaceId) { instance ->
            MoEAnalyticsHelper.identifyUser(context, identity, instance.instanceMeta.instanceId)
        }
    }

    /**
     * A non-null workspace id never falls back to the Segment instance. An unknown id yields null,
     * and the call is dropped.
     */
    private fun getSdkInstance(workspaceId: String?): SdkInstance? {
        return if (workspaceId != null) {
            SdkInstanceManager.getSdkInstance(workspaceId)
        } else SdkInstanceManager.getInstanceForIntegrationPartner(IntegrationPartner.SEGMENT)
    }

    // Runs the action on the workspace's instance (or the Segment-integrated one), logging any failure.
    internal inline fun execute(workspaceId: String?, action: (SdkInstance) -> Unit) {
        val instance = getSdkInstance(workspaceId)
        if (instance != null) {
            // Catching `Throwable` keeps any failure in the action, errors included, from reaching
            // the Segment caller.
            try {
                action(instance)
            } catch (t: Throwable) {
                instance.logger.log(LogLevel.ERROR, t) { "$tag execute() : " }
            }
            // The early return limits the "not found" log below to the case where no instance was
            // resolved.
            return
        }
        Logger.print { "$tag execute() : Instance not found for workspaceId: $workspaceId" }
    }
}

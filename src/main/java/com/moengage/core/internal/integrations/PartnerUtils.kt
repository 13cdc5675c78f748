/*
 * Two helpers for SDK instances used through an analytics partner. `initializeForPartner`
 * registers application callbacks on the instance's controller. It starts a config sync only for
 * partner-integrated instances. `trackAnonymousId` stores a partner-supplied anonymous id and
 * mirrors it as a partner-specific user attribute on the same instance.
 */
package com.moengage.core.internal.integrations

import android.app.Application
import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.analytics.MoEAnalyticsHelper
import com.moengage.core.internal.CoreInstanceProvider
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.coreRepository
import com.moengage.core.internal.utils.hasPartnerIntegration
import com.moengage.core.model.IntegrationPartner

private const val TAG = "Core_PartnerUtils"
/**
 * Any failure during setup is logged and swallowed, so the caller never sees an exception from
 * here.
 */
internal fun Application.initializeForPartner(sdkInstance: SdkInstance) {
    try {
        val controller = CoreInstanceProvider.getControllerForInstance(sdkInstance)
        controller.registerApplicationCallbacks(this)
        // Sync uses the interval from the instance's current remote config.
        if (sdkInstance.hasPartnerIntegration) {
            CoreInstanceProvider.getControllerForInstance(sdkInstance)
                .syncConfig(applicationContext, sdkInstance.remoteConfig.syncInterval)
        }
    } catch (e: Throwable) {
        Logger.print(LogLevel.ERROR, e) { "$TAG initialize() : " }
    }
}
@Throws(UnsupportedOperationException::class)
internal fun trackAnonymousId(context: Context, sdkInstance: SdkInstance, anonymousId: String?) {
    // Nothing is stored or tracked when no integration partner is configured, or when the id is
    // null or blank.
    val partner = sdkInstance.initConfig.integrationPartner ?: return
    if (anonymousId.isNullOrBlank()) {
        return
    }
    sdkInstance.coreRepository(context)
        .storePartnerIntegrationUniqueId(partner, anonymousId)
    // With no else branch, every `IntegrationPartner` value needs its own case here for this to
    // compile.
    val attribute = when (partner) {
        IntegrationPartner.SEGMENT -> "USER_ATTRIBUTE_SEGMENT_ID"
        IntegrationPartner.M_PARTICLE -> "USER_ATTRIBUTE_MPARTICLE_ID"
    }
    MoEAnalyticsHelper.setUserAttribute(context, attribute, anonymousId, sdkInstance.instanceMeta.instanceId)
}

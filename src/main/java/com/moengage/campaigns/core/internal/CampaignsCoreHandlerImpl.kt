/*
 * Implements the core SDK's CampaignsCoreHandler for the campaigns-core module by handing each
 * hook to a helper. getModuleInfo reports the module's name and version. migrateDatabase passes
 * both database adapters to DatabaseMigrationHandler. setup registers one CampaignsStateObserver
 * for user, app and SDK tracking state changes. handleIntent forwards intent metadata to the
 * UniversalLinkClickHandler obtained for the given SDK instance.
 */
package com.moengage.campaigns.core.internal

import android.content.Context
import com.moengage.campaigns.core.internal.observers.CampaignsStateObserver
import com.moengage.campaigns.core.internal.repository.local.DatabaseMigrationHandler
import com.moengage.campaigns.core.internal.ulink.UniversalLinkClickHandler
import com.moengage.core.LogLevel
import com.moengage.core.internal.campaignscore.CampaignsCoreHandler
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.notifier.Notifier
import com.moengage.core.internal.storage.database.DbAdapter

internal class CampaignsCoreHandlerImpl : CampaignsCoreHandler {

    private val tag = MODULE_TAG + "CampaignsCoreHandlerImpl"

    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(
            ModuleInfo(
                "campaigns-core",
                "1.4.0",
                true
            )
        )
    }

    override fun migrateDatabase(
        sdkInstance: SdkInstance,
        previousDbAdapter: DbAdapter,
        currentDbAdapter: DbAdapter
    ) {
        DatabaseMigrationHandler(sdkInstance, previousDbAdapter, currentDbAdapter).migrate()
    }

    override fun setup(context: Context, sdkInstance: SdkInstance) {
        try {
            sdkInstance.logger.log { "$tag setup(): " }
            // One observer instance is shared by all three registrations, so it receives user,
            // app-state and tracking-state callbacks for this SDK instance.
            val campaignsStateObserver = CampaignsStateObserver(context, sdkInstance)
            Notifier.addUserStateObserver(sdkInstance, campaignsStateObserver)
            Notifier.addAppStateObserver(sdkInstance, campaignsStateObserver)
            Notifier.addSdkTrackingStateObserver(sdkInstance, campaignsStateObserver)
        } catch (throwable: Throwable) {
            // Any failure during construction or registration is logged and swallowed, so setup
            // never throws; registrations made before the failure stay in place.
            sdkInstance.logger.log(LogLevel.ERROR, throwable) { "$tag setup(): " }
        }
    }

    override fun handleIntent(
        context: Context,
        sdkInstance: SdkInstance,
        intentMetaData: IntentMetaData
    ) {
        UniversalLinkClickHandler.getInstance(sdkInstance)
            .handleIntent(context, intentMetaData)
    }
}

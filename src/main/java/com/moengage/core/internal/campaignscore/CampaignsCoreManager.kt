/*
 * Forwards core's setup and intent handling to the campaigns core module, which is loaded by class
 * name. When loadModuleHandler gives null, every forwarded call does nothing. The interface lists
 * what the module implements, but the manager only calls setup and handleIntent.
 */
package com.moengage.core.internal.campaignscore

import android.content.Context
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.storage.database.DbAdapter
import com.moengage.core.internal.utils.loadModuleHandler

/**
 * Hands core's events to the campaigns core module when the app has it.
 */
internal object CampaignsCoreManager {

    /**
     * The lazy delegate runs the lookup once, on first access, and keeps the result even when it
     * is null, so the lookup is not retried.
     */
    private val handler: CampaignsCoreHandler? by lazy { loadModuleHandler<CampaignsCoreHandler>("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl") }

    fun setup(context: Context, sdkInstance: SdkInstance) {
        handler?.setup(context, sdkInstance)
    }

    fun handleIntent(context: Context, sdkInstance: SdkInstance, intentMetaData: IntentMetaData) {
        handler?.handleIntent(context, sdkInstance, intentMetaData)
    }
}

/**
 * Implemented by the campaigns core module.
 */
internal interface CampaignsCoreHandler {
    fun getModuleInfo(): List<ModuleInfo>

    fun migrateDatabase(sdkInstance: SdkInstance, previousDbAdapter: DbAdapter, currentDbAdapter: DbAdapter)

    fun setup(context: Context, sdkInstance: SdkInstance)

    fun handleIntent(context: Context, sdkInstance: SdkInstance, intentMetaData: IntentMetaData)
}

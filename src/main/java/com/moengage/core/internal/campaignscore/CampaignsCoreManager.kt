package com.moengage.core.internal.campaignscore

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.meta.IntentMetaData
import com.moengage.core.internal.storage.database.DbAdapter

/**
 * Hands core's events to the campaigns core module when the app has it.
 */
internal object CampaignsCoreManager {

    private const val tag = "Core_CampaignsCoreManager"

    private val handler: CampaignsCoreHandler? by lazy {
        try {
            Class.forName("com.moengage.campaigns.core.internal.CampaignsCoreHandlerImpl")
                .getDeclaredConstructor().newInstance() as CampaignsCoreHandler
        } catch (t: Throwable) {
            Logger.print(LogLevel.INFO) { "$tag : Campaigns core module not found." }
            null
        }
    }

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

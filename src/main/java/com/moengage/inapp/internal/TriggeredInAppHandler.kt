package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.repository.InAppRepository
import kotlinx.serialization.json.JsonObject

/**
 * Keeps the event-triggered campaigns of the last meta sync ready for their trigger events: a
 * campaign with a "trigger" is shown when its event happens, not on a screen or app open.
 */
internal class TriggeredInAppHandler(private val context: Context, private val sdkInstance: SdkInstance) {

    private val tag = "InApp_9.9.1_TriggeredInAppHandler"

    /**
     * The whole list is replaced at once. Volatile makes a new list visible to readers on other
     * threads.
     */
    @Volatile
    var triggeredCampaigns: List<JsonObject> = emptyList()
        private set

    fun onSdkInitialised() = loadTriggeredCampaigns()

    fun onAppOpen() = loadTriggeredCampaigns()

    fun onMetaSyncCompleted() = loadTriggeredCampaigns()

    /**
     * Only the in-memory list is cleared. Stored campaigns are cleared by the repository.
     */
    fun onLogout() {
        triggeredCampaigns = emptyList()
    }

    private fun loadTriggeredCampaigns() {
        val repository: InAppRepository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        // A missing, null or non-object trigger leaves the campaign out. This reads the
        // repository's cache, so newly stored meta shows only after updateCache.
        triggeredCampaigns = repository.campaigns.filter { it["trigger"] is JsonObject }
        sdkInstance.logger.log { "$tag loadTriggeredCampaigns() : ${triggeredCampaigns.size} triggered campaigns" }
    }
}

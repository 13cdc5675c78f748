package com.moengage.inapp.internal

import android.content.Context
import com.moengage.core.MoEAppStateHelper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.coreRepository
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType
import com.moengage.inapp.internal.model.frequencycapping.plus
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

private const val TAG = "InApp_9.9.1_Utils"

/**
 * The app's state for a test in-app event: FOREGROUND or BACKGROUND.
 */
internal fun getCurrentState(sdkInstance: SdkInstance): String {
    val state = if (MoEAppStateHelper.isAppBackground()) "BACKGROUND" else "FOREGROUND"
    sdkInstance.logger.log { "$TAG getCurrentState() : $state" }
    return state
}

/**
 * The current user's share of the device-level frequency data, as sent to the backend: one object
 * per stats window (the [FrequencyDataStatsType] value as key). The device-level data is keyed by
 * the user id first; keys that name no stats window are left out.
 */
internal fun toCurrentUserFrequencyDataAsJson(
    context: Context,
    sdkInstance: SdkInstance,
    storedData: DeviceLevelFrequencyData,
): JsonObject {
    // Frequency data of other users on the device is never included.
    val userId = sdkInstance.coreRepository(context).getCurrentUserId()
    // A user with no entry gives an empty object, which shouldSyncFrequencyCappingData rejects.
    val userData = storedData.deviceFrequency[userId].orEmpty()
    return buildJsonObject {
        userData.forEach { (key, frequencyData) ->
            if (key.toIntOrNull()?.let { FrequencyDataStatsType.fromInt(it) } != null) {
                // Reached only for keys that parse to an int known to FrequencyDataStatsType. A
                // non-numeric key is skipped.
                put(key, defaultJsonSerializer.encodeToJsonElement(FrequencyData.serializer(), frequencyData))
            }
        }
    }
}

/**
 * True when the data counts at least one campaign shown: the counts of all windows added up are
 * not all zero.
 */
internal fun JsonObject.shouldSyncFrequencyCappingData(): Boolean =
    values.map { defaultJsonSerializer.decodeFromJsonElement(FrequencyData.serializer(), it) }
        .fold(FrequencyData()) { total, data -> total + data } != FrequencyData()

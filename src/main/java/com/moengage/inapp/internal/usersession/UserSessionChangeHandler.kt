/*
 * Clears the current user's session-scoped frequency entry. It reads the device-level capping
 * data, drops one key from that user's map and writes the whole object back.
 */
package com.moengage.inapp.internal.usersession

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.notifier.state.UserStateData
import com.moengage.core.internal.utils.coreRepository
import com.moengage.inapp.internal.InAppInstanceProvider
import com.moengage.inapp.internal.model.frequencycapping.FrequencyDataStatsType

/**
 * Runs when a new user session starts: the current user's session-scoped frequency count (the
 * [FrequencyDataStatsType.LAST_SESSION] window) starts again from zero.
 */
internal class UserSessionChangeHandler {

    private val tag = "InApp_9.9.1_UserSessionChangeHandler"

    fun onSessionChanged(context: Context, sdkInstance: SdkInstance, data: UserStateData) {
        sdkInstance.logger.log { "$tag onSessionChanged() : $data" }
        val repository = InAppInstanceProvider.getRepositoryForInstance(context, sdkInstance)
        val storedData = repository.fetchStoredFrequencyCappingDeviceLevelData()
        val userId = sdkInstance.coreRepository(context).getCurrentUserId()
        val sessionKey = FrequencyDataStatsType.LAST_SESSION.value.toString()
        // No entry for this user means nothing was counted for them, so nothing is written.
        val userData = storedData.deviceFrequency[userId] ?: return
        // Skips the write when the session key is already absent.
        if (!userData.containsKey(sessionKey)) return
        // Map plus pair replaces only this user's entry. For example, {u1: {session: 3, other: 5},
        // u2: {...}} becomes {u1: {other: 5}, u2: {...}}.
        repository.storeFrequencyCappingDeviceLevelData(
            storedData.copy(deviceFrequency = storedData.deviceFrequency + (userId to userData - sessionKey))
        )
    }
}

/*
 * Stores and fetches an instance's in-app data, keeping it as JSON strings in the instance's
 * preferences. A stored value that fails to parse is logged and read as absent, so callers get
 * null or an empty list rather than an exception. The campaigns list is also kept in memory once
 * read. A meta fetch or an expiry cleanup rewrites the stored list but leaves that copy alone
 * until updateCache runs, while clearData empties it at once. Each network call first checks that
 * the SDK and the module are on, then builds its payload from the core base request and sends it
 * through ApiManager. A ResponseFailure becomes a NetworkRequestFailedException.
 */
package com.moengage.inapp.internal.repository

import android.content.Context
import com.moengage.core.LogLevel
import com.moengage.core.internal.CoreInternalHelper
import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.exception.NetworkRequestFailedException
import com.moengage.core.internal.model.DeviceType
import com.moengage.core.internal.model.InSessionAttributes
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.model.network.BaseRequest
import com.moengage.core.internal.model.network.UserIdentifiers
import com.moengage.core.internal.rest.NetworkResponse
import com.moengage.core.internal.rest.ResponseFailure
import com.moengage.core.internal.rest.ResponseSuccess
import com.moengage.core.internal.state.isOperational
import com.moengage.core.internal.utils.CoreUtils
import com.moengage.core.internal.utils.coreRepository
import com.moengage.core.internal.utils.currentMillis
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.core.internal.utils.defaultJsonSerializer
import com.moengage.core.internal.utils.encodeToJsonObject
import com.moengage.core.internal.utils.payloadParserJsonSerializer
import com.moengage.inapp.internal.model.frequencycapping.DeviceLevelFrequencyData
import com.moengage.inapp.internal.model.frequencycapping.FrequencyCapSettings
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityPayload
import com.moengage.inapp.internal.model.network.FrequencyCappingUserActivityRequest
import com.moengage.inapp.internal.model.network.InAppMetaPayload
import com.moengage.inapp.internal.model.network.InAppMetaResponse
import com.moengage.inapp.internal.model.network.TestInAppEventsPayload
import com.moengage.inapp.internal.model.network.TestInAppMetaData
import com.moengage.inapp.internal.model.testinapp.TestInAppEventTrackingData
import com.moengage.inapp.internal.model.testinapp.TestInAppMeta
import com.moengage.inapp.internal.repository.remote.ApiManager
import kotlinx.datetime.Clock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * clearData removes only the campaigns, the last sync time and the frequency-capping settings. The
 * sync interval, the test session and the device-level frequency data stay across a logout.
 */
private const val KEY_CAMPAIGNS = "inapp_campaigns"
private const val KEY_LAST_SYNC_TIME = "inapp_last_sync_time"
private const val KEY_SYNC_INTERVAL = "inapp_sync_interval"
private const val KEY_FREQUENCY_CAPPING_SETTINGS = "inapp_fc_settings"
private const val KEY_TEST_INAPP_META = "inapp_test_inapp_meta"
private const val KEY_DEVICE_FREQUENCY_DATA = "inapp_device_frequency_data"

/** Seconds between two meta syncs until the backend names its own interval. */
private const val DEFAULT_SYNC_INTERVAL = 900L

/**
 * The in-app data of an instance: the campaigns meta and sync state in the instance's preferences,
 * kept in memory after the last read; the meta sync, frequency data and test events through the
 * backend. A campaign is a JSON object with "campaign_id", an optional "expiry_time" (epoch
 * seconds) and, for event-triggered campaigns, a "trigger" object.
 */
internal class InAppRepository(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val apiManager: ApiManager,
) {

    private val tag = "InApp_9.9.1_InAppRepository"

    /**
     * Preferences of this SDK instance, so each instance keeps its own in-app data under the same
     * keys.
     */
    private val preference = CoreInternalHelper.getDataAccessor(context, sdkInstance).preference

    /**
     * Null means the preferences were not read yet, and an empty list means they were read or
     * cleared. Volatile makes a list set on one thread visible to the others.
     */
    @Volatile
    private var cachedCampaigns: List<JsonObject>? = null

    /** The stored campaigns, from memory once read. */
    val campaigns: List<JsonObject>
        get() = cachedCampaigns ?: readCampaigns().also { cachedCampaigns = it }

    /** The test campaign of a running test in-app session, or null. */
    val testInAppMetaData: TestInAppMeta?
        get() = read(KEY_TEST_INAPP_META, TestInAppMeta.serializer())

    /** Null when frequency capping is off for the account. */
    val frequencyCappingSettings: FrequencyCapSettings?
        get() = read(KEY_FREQUENCY_CAPPING_SETTINGS, FrequencyCapSettings.serializer())

    /** Seconds of the last successful meta sync; 0 before the first. */
    fun getLastSyncTime(): Long = preference.getLong(KEY_LAST_SYNC_TIME, 0)

    /** Seconds between two meta syncs, as the backend said last. */
    fun getApiSyncInterval(): Long = preference.getLong(KEY_SYNC_INTERVAL, DEFAULT_SYNC_INTERVAL)

    /**
     * Fetches the campaigns meta for the user and stores it with the sync interval, the
     * frequency-capping settings and the sync time.
     */
    @Throws(NetworkRequestDisabledException::class, NetworkRequestFailedException::class)
    fun fetchInAppCampaignMeta(
        deviceType: DeviceType,
        notificationPermissionStatus: Boolean,
        accountInSessionAttribute: InSessionAttributes,
        userIdentifiers: UserIdentifiers,
        testInAppMetaData: TestInAppMeta?,
    ) {
        // Checked before anything is built, so a disabled SDK or module throws
        // NetworkRequestDisabledException and nothing is sent.
        checkModuleEnabled()
        val baseRequest = sdkInstance.coreRepository(context).getBaseRequest()
        val payload = InAppMetaPayload(
            queryParams = buildJsonObject {
                queryParams(baseRequest).forEach { (key, value) -> put(key, value) }
                put("device_type", deviceType.name)
                put("push_opt_in", notificationPermissionStatus)
            },
            testData = testInAppMetaData?.let { encodeToJsonObject(TestInAppMeta.serializer(), it) },
            userSessionAttributes = accountInSessionAttribute,
            identifiers = userIdentifiers,
        )
        // successData throws on a ResponseFailure, so a failed fetch returns before anything below
        // is written. The stored meta, interval and sync time stay as they were.
        val response = successData(apiManager.fetchInAppMeta(baseRequest, payload))
        // A body that does not decode throws out of this method, again before anything is stored.
        val meta = payloadParserJsonSerializer.decodeFromString(InAppMetaResponse.serializer(), response)
        sdkInstance.logger.log { "$tag fetchInAppCampaignMeta() : ${meta.campaigns.size} campaigns" }
        // Replaces the whole stored list but not the in-memory copy read by campaigns, so a caller
        // that needs the new list calls updateCache.
        storeCampaigns(meta.campaigns)
        // -1: the response named no interval, the last one stays.
        if (meta.syncInterval != -1L) preference.putLong(KEY_SYNC_INTERVAL, meta.syncInterval)
        // No settings means capping is off. The key is removed, so frequencyCappingSettings reads
        // null and InAppController skips the frequency sync.
        val settings = meta.frequencyCappingSettings
        if (settings == null) {
            preference.removeKeys(KEY_FREQUENCY_CAPPING_SETTINGS)
        } else {
            preference.putString(
                KEY_FREQUENCY_CAPPING_SETTINGS,
                defaultJsonSerializer.encodeToString(FrequencyCapSettings.serializer(), settings)
            )
        }
        // Written last, so it marks only a fetch whose campaigns, interval and settings were all
        // stored. The value is in seconds, like the interval.
        preference.putLong(KEY_LAST_SYNC_TIME, currentSeconds())
    }

    /** Deletes the stored campaigns whose expiry time has passed. */
    fun deleteExpiredCampaigns() {
        val now = currentSeconds()
        // Reads the preferences, not the in-memory copy, so campaigns stored by a fetch since the
        // last updateCache are checked too.
        val stored = readCampaigns()
        val active = stored.filter { campaign ->
            val expiry = campaign["expiry_time"]?.jsonPrimitive?.longOrNull ?: return@filter true
            expiry > now
        }
        // Writes only when something expired: 5 stored with 2 expired logs 2 and stores 3. The
        // in-memory copy keeps all 5 until updateCache runs.
        if (active.size != stored.size) {
            sdkInstance.logger.log { "$tag deleteExpiredCampaigns() : ${stored.size - active.size} expired" }
            storeCampaigns(JsonArray(active))
        }
    }

    /** Reads the stored campaigns into memory again. */
    fun updateCache() {
        cachedCampaigns = readCampaigns()
    }

    /** Drops the user's campaigns, sync time and frequency-capping settings. */
    fun clearData() {
        sdkInstance.logger.log { "$tag clearData() : " }
        // With the last sync time removed, getLastSyncTime returns 0 until the next successful
        // fetch.
        preference.removeKeys(KEY_CAMPAIGNS, KEY_LAST_SYNC_TIME, KEY_FREQUENCY_CAPPING_SETTINGS)
        // Empty rather than null, so campaigns returns it without reading the cleared preferences
        // again.
        cachedCampaigns = emptyList()
    }

    fun fetchStoredFrequencyCappingDeviceLevelData(): DeviceLevelFrequencyData =
        read(KEY_DEVICE_FREQUENCY_DATA, DeviceLevelFrequencyData.serializer()) ?: DeviceLevelFrequencyData()

    fun storeFrequencyCappingDeviceLevelData(data: DeviceLevelFrequencyData) {
        // Replaces the whole device-level data, every user's entry included.
        preference.putString(
            KEY_DEVICE_FREQUENCY_DATA,
            defaultJsonSerializer.encodeToString(DeviceLevelFrequencyData.serializer(), data)
        )
    }

    /** Sends the current user's frequency data, built by toCurrentUserFrequencyDataAsJson. */
    @Throws(NetworkRequestDisabledException::class, NetworkRequestFailedException::class)
    fun syncDeviceLevelFrequencyData(context: Context, data: JsonObject) {
        checkModuleEnabled()
        val baseRequest = sdkInstance.coreRepository(context).getBaseRequest()
        // Identifiers are read at send time, so the data goes out under the user who is current at
        // this call. InAppController sends on logout before clearing the user's data.
        val request = FrequencyCappingUserActivityRequest(
            baseRequest = baseRequest,
            payload = FrequencyCappingUserActivityPayload(
                queryParams = queryParams(baseRequest),
                userIdentifiers = UserIdentifiers(
                    CoreInternalHelper.getUserUniqueId(context, sdkInstance),
                    CoreInternalHelper.getUserIdentities(context, sdkInstance),
                ),
                frequencyCappingData = data,
            ),
            deviceType = CoreUtils.getDeviceType(context),
        )
        // The response body is discarded, and only a failure matters, as a thrown
        // NetworkRequestFailedException.
        successData(apiManager.syncFrequencyCappingData(request))
    }

    /** Sends one event of the running test in-app session. */
    @Throws(NetworkRequestDisabledException::class, NetworkRequestFailedException::class)
    fun syncTestInAppEvent(testInAppMeta: TestInAppMeta, trackingData: TestInAppEventTrackingData) {
        checkModuleEnabled()
        val baseRequest = sdkInstance.coreRepository(context).getBaseRequest()
        val payload = TestInAppEventsPayload(
            campaignId = testInAppMeta.campaignId,
            cidAttributes = testInAppMeta.cidAttributes,
            events = buildJsonArray {
                // One event per call, timed in epoch milliseconds, unlike the seconds used for
                // sync and expiry times.
                add(buildJsonObject {
                    put("event", trackingData.event)
                    put("time", currentMillis())
                })
            },
            queryParams = queryParams(baseRequest),
            meta = TestInAppMetaData(appState = trackingData.state, requestTime = Clock.System.now().toString()),
        )
        successData(apiManager.syncTestInAppEvents(baseRequest, payload))
    }

    private fun checkModuleEnabled() {
        // Needs both an operational SDK instance and the remote config's in-app flag. Either one
        // off blocks every request of this class.
        if (!sdkInstance.isOperational() || !sdkInstance.remoteConfig.moduleStatus.isInAppEnabled) {
            throw NetworkRequestDisabledException("Account/SDK or in-app module disabled.")
        }
    }

    /**
     * Query params shared by all three requests: values from the base request plus the core SDK
     * version.
     */
    private fun queryParams(baseRequest: BaseRequest): JsonObject = buildJsonObject {
        put("unique_id", baseRequest.uniqueId)
        put("os", baseRequest.platformInfo.platformType)
        put("sdk_ver", CoreUtils.getSdkVersion())
    }

    private fun successData(response: NetworkResponse): String {
        // Turns a failure into an exception carrying its code and message, so callers catch errors
        // instead of checking the response.
        if (response is ResponseFailure) {
            throw NetworkRequestFailedException("Request failed: ${response.errorCode} ${response.errorMessage}")
        }
        // Any response that is not a ResponseFailure is read as a ResponseSuccess, and its data
        // string is returned.
        return (response as ResponseSuccess).data
    }

    private fun storeCampaigns(campaigns: JsonArray) = preference.putString(KEY_CAMPAIGNS, campaigns.toString())

    /**
     * A missing key gives an empty list, and so does text that is not a JSON array, after it is
     * logged. Elements that are not objects are dropped.
     */
    private fun readCampaigns(): List<JsonObject> = try {
        preference.getString(KEY_CAMPAIGNS, null)
            ?.let { defaultJsonSerializer.parseToJsonElement(it).jsonArray.filterIsInstance<JsonObject>() }
            .orEmpty()
    } catch (t: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag readCampaigns() : " }
        emptyList()
    }

    /**
     * A decoding error is logged and returns null, so callers cannot tell a corrupt value from a
     * missing one.
     */
    private fun <T> read(key: String, serializer: KSerializer<T>): T? = try {
        preference.getString(key, null)?.let { payloadParserJsonSerializer.decodeFromString(serializer, it) }
    } catch (t: Throwable) {
        sdkInstance.logger.log(LogLevel.ERROR, t) { "$tag read() : $key" }
        null
    }
}

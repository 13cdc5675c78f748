package com.moengage.core.internal.model.data

import com.moengage.core.internal.data.reports.ReportSyncTriggerPoint
import com.moengage.core.internal.model.IntegrationMeta
import com.moengage.core.internal.model.network.data.DeviceTrackingPreference
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Represents the meta data of a batch used for syncing.
 */
@Serializable
internal data class ReportSyncMeta(
    var bid: String? = null,
    @SerialName(value = "request_time")
    var requestTime: String? = null,
    @SerialName(value = "b_num")
    val batchNumber: Long = -1,
    val source: List<BatchSource> = listOf(),
    val session: BatchSession? = null,
    @SerialName(value = "dev_pref")
    val devicePreferences: DeviceTrackingPreference? = null,
    val integratedModules: Map<String, String>? = null,
    val integrations: List<IntegrationMeta>? = null,
    @SerialName(value = "featuresUsage")
    val featureUsage: Map<String, String>? = null,
    @SerialName(value = "appState")
    var applicationState: String? = null,
    @SerialName(value = "t_p")
    var triggerPoint: ReportSyncTriggerPoint? = null,
    @SerialName(value = "r_c")
    var retryCount: Int? = null,
    @SerialName(value = "r_r")
    var retryReason: String? = null,
    @SerialName(value = "l_b")
    var lastFailedBatch: JsonObject? = null,
)

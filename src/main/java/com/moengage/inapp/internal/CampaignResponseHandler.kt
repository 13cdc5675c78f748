/*
 * Turns failed in-app campaign fetch responses into local campaign state changes and delivery
 * statistics. A single-campaign error goes through handleCampaignPayloadError, which sends 410 and
 * 412 responses on to handleServerError. A batch response goes through handleFailedCampaigns,
 * which first sorts each error campaign into a bucket and then logs priority-stage failures.
 * Inactivating a campaign for segment re-evaluation, or bumping its show count for a control
 * group, writes through the repository and then refreshes the repository cache. The re-evaluation
 * path then asks the instance's controller for a meta sync, and delivery stats go to the
 * per-instance delivery logger.
 */
package com.moengage.inapp.internal

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.moengage.core.LogLevel
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.utils.currentSeconds
import com.moengage.inapp.internal.model.CampaignsPayload
import com.moengage.inapp.internal.model.SyncType
import com.moengage.inapp.internal.model.meta.CampaignState
import com.moengage.inapp.internal.model.meta.InAppCampaign
import com.moengage.inapp.internal.model.network.CampaignError
import com.moengage.inapp.internal.model.network.CampaignRequest
import com.moengage.inapp.internal.model.network.CampaignsRequest
import com.moengage.inapp.internal.repository.InAppRepository
import org.json.JSONObject

internal class CampaignResponseHandler(
    private val sdkInstance: SdkInstance,
    private val repository: InAppRepository,
) {
    private val tag = "InApp_9.9.1_CampaignResponseHandler"

    /**
     * The branches are checked in order and the first match wins, so a parsing error with a
     * campaign context records the missing-parameter stat even when the status is 410 or 412.
     * Statuses 409 and 200 record nothing. A status of 500 with a null campaignContext reaches
     * else and is not recorded.
     */
    fun handleCampaignPayloadError(error: CampaignError, request: CampaignRequest, context: Context) {
        sdkInstance.logger.log(message = { "$tag handleCampaignPayloadError() : Campaign: ${request.campaignId}, Error: $error" })

        val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)

        when {
            error.hasParsingException && request.campaignContext != null -> {
                // Log KeyMissing exception
                deliveryLogger.updateStatForCampaign(request.campaignContext, "DLV_MAND_PARM_MIS")
            }

            // error.message is handed over as the raw response body, which handleServerError
            // parses as JSON to read its "code" field.
            error.code == 410 || error.code == 412 -> {
                handleServerError(error.message, request.campaignId, context)
            }

            error.code == 409 || error.code == 200 -> {}

            request.campaignContext != null -> {
                // any other error code is logged as an API failure
                deliveryLogger.updateStatForCampaign(request.campaignContext, "DLV_API_FLR")
            }

            else -> {} // do nothing
        }
    }

    /**
     * Unlike the single-campaign path, the status code is not inspected here, so any error without
     * a parsing exception, including 409 or 200, is bulk-logged as an API failure. A parsing error
     * with an empty campaign list also falls through to the API-failure branch.
     */
    fun handleCampaignsPayloadError(
        error: CampaignError,
        request: CampaignsRequest,
    ) {
        sdkInstance.logger.log(message = { "$tag handleCampaignsPayloadError() : will bulk log. Error: $error" })
        val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)

        when {
            error.hasParsingException && request.campaigns.isNotEmpty() -> {
                // Log KeyMissing exception
                deliveryLogger.bulkLogging(request.campaigns, "DLV_MAND_PARM_MIS")
            }

            else -> {
                deliveryLogger.bulkLogging(request.campaigns, "DLV_API_FLR")
            }
        }
    }

    fun handleFailedCampaigns(
        campaignsPayload: CampaignsPayload,
        request: CampaignsRequest,
        context: Context,
    ) {
        sdkInstance.logger.log { "$tag handleFailedCampaigns() : " }
        sdkInstance.logger.log { "$tag handleFailedCampaigns() : processing campaigns server. Size: ${campaignsPayload.errorCampaigns.size}, \ncampaigns: ${campaignsPayload.errorCampaigns}" }

        // Both steps read request.campaigns: the first records per-campaign error outcomes, and
        // the second records priority failures for campaigns past the payload limit.
        processServerErrorCampaigns(campaignsPayload, request, context)
        logPriorityStageFailure(campaignsPayload, request)
    }

    @VisibleForTesting
    internal fun processSegmentReEvaluation(errorResponse: String, campaignId: String, context: Context) {
        // errorResponse is used only for logging. Any throwable from the repository or the sync is
        // caught and logged, so the caller never sees it.
        try {
            sdkInstance.logger.log { "$tag processSegmentReEvaluation() : Campaign id: $campaignId, error response: $errorResponse" }
            repository.updateCampaignStatus(campaignId, "IN_ACTIVE")
            // The cache is refreshed before the sync so the in-memory campaigns already reflect
            // the IN_ACTIVE status when the re-evaluation sync runs.
            repository.updateCache()

            InAppInstanceProvider
                .getControllerForInstance(sdkInstance)
                .syncInAppMeta(context, SyncType.SEGMENT_RE_EVALUATION)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t,
                message = { "$tag processSegmentReEvaluation() : " },
            )
        }
    }

    /**
     * Marks every id inactive but refreshes the cache and triggers the re-evaluation sync only
     * once, however many ids are passed.
     */
    private fun processSegmentReEvaluationBatch(campaignIds: List<String>, context: Context) {
        try {
            sdkInstance.logger.log { "$tag processSegmentReEvaluationBatch() : Campaign ids: $campaignIds" }

            campaignIds.forEach { campaignId ->
                repository.updateCampaignStatus(campaignId, "IN_ACTIVE")
            }

            repository.updateCache()

            InAppInstanceProvider
                .getControllerForInstance(sdkInstance)
                .syncInAppMeta(context, SyncType.SEGMENT_RE_EVALUATION)
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t,
                message = { "$tag processSegmentReEvaluationBatch() : " },
            )
        }
    }

    @VisibleForTesting
    internal fun updateCampaignStateForControlGroup(campaignId: String) {
        sdkInstance.logger.log { "$tag updateCampaignStateForControlGroup() : Campaign: $campaignId" }

        // An unknown campaign id ends the call silently with no state change.
        val campaign = repository.getCampaignById(campaignId) ?: return
        // The campaign is counted as shown without being displayed: showCount 3 becomes 4,
        // lastShownTime becomes the current epoch seconds, and isClicked is carried over.
        val updatedState = CampaignState(
            showCount = campaign.state.showCount + 1,
            lastShownTime = currentSeconds(),
            isClicked = campaign.state.isClicked
        )
        repository.updateCampaignState(updatedState, campaignId)
        repository.updateCache()
    }

    /**
     * No cache refresh happens here; processServerErrorCampaigns refreshes the cache after this
     * batch runs.
     */
    private fun updateCampaignStateForControlGroupBatch(campaignIds: List<String>) {
        sdkInstance.logger.log { "$tag updateCampaignStateForControlGroupBatch() : Campaign ids: $campaignIds" }

        campaignIds.forEach { campaignId ->
            val campaign = repository.getCampaignById(campaignId) ?: return@forEach
            val updatedState = CampaignState(
                showCount = campaign.state.showCount + 1,
                lastShownTime = currentSeconds(),
                isClicked = campaign.state.isClicked
            )
            repository.updateCampaignState(updatedState, campaignId)
        }
    }

    private fun handleServerError(
        errorResponse: String,
        campaignId: String,
        context: Context,
    ) {
        // A blank body returns before JSON parsing, so no state change or log entry happens.
        if (errorResponse.isBlank()) return
        try {
            val json = JSONObject(errorResponse)
            // A missing "code" field yields an empty string, which matches neither branch. The
            // branch depends only on the body code, so a 410 response carrying E002 still triggers
            // re-evaluation here, while the batch path requires 412 with E002.
            val code = json.optString("code", "")

            when (code) {
                "E002" -> {
                    processSegmentReEvaluation(errorResponse, campaignId, context)
                }

                "E001" -> {
                    updateCampaignStateForControlGroup(campaignId)
                }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(
                LogLevel.ERROR,
                t,
                message = { "$tag handleServerError() : " },
            )
        }
    }

    private fun processServerErrorCampaigns(
        campaignsPayload: CampaignsPayload,
        request: CampaignsRequest,
        context: Context,
    ) {
        sdkInstance.logger.log { "$tag processServerErrorCampaigns() : " }
        val segmentReEvaluationIds = mutableListOf<String>()
        val controlGroupIds = mutableListOf<String>()
        val payloadParsingErrorCampaigns = mutableListOf<InAppCampaign>()
        val apiFailureCampaigns = mutableListOf<InAppCampaign>()

        campaignsPayload.errorCampaigns.forEach { errorData ->
            try {
                // first throws when the request has no campaign with this id. The catch below
                // skips only that entry and lets the remaining entries be processed.
                val campaign = request.campaigns.first { it.campaignMeta.campaignId == errorData.campaignId }
                when {
                    // Both status and code must match; a 410 whose code is not E001 falls to else
                    // and is counted as an API failure.
                    errorData.status == 410 && "E001" == errorData.code -> {
                        controlGroupIds.add(errorData.campaignId)
                    }

                    errorData.status == 412 && errorData.code == "E002" -> {
                        segmentReEvaluationIds.add(errorData.campaignId)
                    }

                    // Campaigns with status 2001 are recorded as missing mandatory parameters
                    // rather than API failures.
                    errorData.status == 2001 -> {
                        payloadParsingErrorCampaigns.add(campaign)
                    }

                    errorData.status == 409 || errorData.status == 200 -> {}

                    else -> apiFailureCampaigns.add(campaign)
                }
            } catch (t: Throwable) {
                sdkInstance.logger.log(
                    LogLevel.ERROR,
                    t,
                    message = { "$tag processServerErrorCampaigns(): " },
                )
            }
        }

        if (controlGroupIds.isNotEmpty()) {
            updateCampaignStateForControlGroupBatch(controlGroupIds)
        }

        if (segmentReEvaluationIds.isNotEmpty()) {
            processSegmentReEvaluationBatch(segmentReEvaluationIds, context)
        }

        if (payloadParsingErrorCampaigns.isNotEmpty()) {
            val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
            payloadParsingErrorCampaigns.forEach {
                if (it.campaignMeta.campaignContext != null) {
                    deliveryLogger.updateStatForCampaign(it.campaignMeta.campaignContext, "DLV_MAND_PARM_MIS")
                } else {
                    sdkInstance.logger.log(
                        LogLevel.ERROR,
                        message = { "$tag processServerErrorCampaigns(): couldn't log payload parsing error" },
                    )
                }
            }
        }

        if (apiFailureCampaigns.isNotEmpty()) {
            val deliveryLogger = InAppInstanceProvider.getDeliveryLoggerForInstance(sdkInstance)
            apiFailureCampaigns.forEach {
                // The whole campaign is passed here rather than its campaign context, so this stat
                // is recorded even when the campaign has no context.
                deliveryLogger.updateStatForCampaign(it, "DLV_API_FLR")
            }
        }
        // This single refresh also covers the control-group writes. When re-evaluation ran, the
        // cache is refreshed a second time here.
        if (controlGroupIds.isNotEmpty() || segmentReEvaluationIds.isNotEmpty()) {
            repository.updateCache()
        }
    }

    private fun logPriorityStageFailure(campaignsPayload: CampaignsPayload, request: CampaignsRequest) {
        sdkInstance.logger.log { "$tag logPriorityStageFailure() : logging priority stage failure" }
        // Splits the requested campaigns by position, not by any priority field. With 5 campaigns
        // and a limit of 2, indices 0 and 1 are within the limit and 2, 3 and 4 are beyond it. A
        // limit of 0 puts every campaign beyond it, and a limit at least the list size logs
        // nothing.
        val (withinLimit, beyondLimit) = request.campaigns.withIndex().partition { it.index < campaignsPayload.limit }

        val campaignIds = mutableListOf<String>()

        withinLimit.forEach { activeCampaignIndexed ->
            campaignIds.add(activeCampaignIndexed.value.campaignMeta.campaignId)
        }

        val formattedCampaignIds = mutableListOf<String>()

        // When a campaign has no context, its raw id is used instead, so both id lists keep the
        // same length and order.
        withinLimit.forEach { activeCampaignIndexed ->
            activeCampaignIndexed.value.campaignMeta.campaignContext?.let {
                formattedCampaignIds.add(it.getFormattedCampaignId())
            }
                ?: formattedCampaignIds.add(activeCampaignIndexed.value.campaignMeta.campaignId)
        }

        // Each campaign beyond the limit is logged with the PRT_HIGH_PRT_CMP_AVL code and with the
        // full id lists of the campaigns within the limit. The delivery logger is fetched again on
        // every iteration.
        beyondLimit.forEach { campaignBeyondLimit ->
            InAppInstanceProvider
                .getDeliveryLoggerForInstance(sdkInstance)
                .logHighPriorityCampaignsAvailableError(
                    inAppCampaign = campaignBeyondLimit.value,
                    errorCode = "PRT_HIGH_PRT_CMP_AVL",
                    campaignsIdsAvailable = campaignIds,
                    formattedCampaignIdsAvailable = formattedCampaignIds
                )
        }
    }
}

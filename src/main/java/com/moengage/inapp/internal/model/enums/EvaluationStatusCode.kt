package com.moengage.inapp.internal.model.enums

/**
 * The result code of a campaign's frequency-capping evaluation. Its codes are made by the campaign
 * evaluation of the display pipeline, which is missing from the project (see README), so none is
 * declared here.
 */
internal enum class EvaluationStatusCode

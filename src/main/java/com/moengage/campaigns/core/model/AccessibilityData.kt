package com.moengage.campaigns.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param contentDescription content description of the element used by accessibility services
 */
@Serializable
internal data class AccessibilityData(
    @SerialName("text") val contentDescription: String?,
)

/*
 * Serializable delete-cards payload carrying two string lists under unique_ids and card_ids, both
 * required when decoding.
 */
package com.moengage.cards.core.internal.model.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeleteCardsData(
    @SerialName("unique_ids")
    val uniqueIds: List<String>,
    @SerialName("card_ids")
    val cardIds: List<String>,

)

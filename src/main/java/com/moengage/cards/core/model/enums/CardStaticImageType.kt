/*
 * Lists the static image kinds, which kotlinx serialization reads and writes under their
 * snake_case keys rather than the constant names.
 */
package com.moengage.cards.core.model.enums

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

private const val NO_CARDS_KEY = "no_cards"
private const val PINNED_CARD_KEY = "pinned_card"
private const val PLACE_HOLDER_KEY = "place_holder"

/**
 * Decoding text that matches none of the three keys fails.
 */
@Serializable
internal enum class CardStaticImageType {
    @SerialName(NO_CARDS_KEY)
    EMPTY_STATE,

    @SerialName(PINNED_CARD_KEY)
    PIN_CARD,

    @SerialName(PLACE_HOLDER_KEY)
    LOADING_PLACE_HOLDER,
}

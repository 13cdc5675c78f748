package com.moengage.cards.core.model

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.core.model.AccountMeta
import com.moengage.core.model.BaseData

/**
 * This class represents data related to a card campaign.
 *
 * @param accountMeta Account metadata.
 * @param cards List of [Card] i.e, content information required to render the card campaign.
 * @param staticImagesAccessibilityData Accessibility data for the static card images.
 */
internal class CardData(
    accountMeta: AccountMeta,
    val cards: List<Card>,
    val staticImagesAccessibilityData: Map<CardStaticImageType, AccessibilityData>
) : BaseData(accountMeta) {
    /**
     * accountMeta comes from BaseData, so it is printed along with this class's own fields to keep
     * log output complete for the whole campaign payload.
     */
    override fun toString(): String {
        return "CardData(accountMeta=$accountMeta, " +
            "cards=$cards, " +
            "staticImagesAccessibilityData=$staticImagesAccessibilityData)"
    }
}

/*
 * Holds one account's card campaign content with its category list and an all-tab flag, as
 * immutable fields with no logic beyond a readable toString.
 */
package com.moengage.cards.core.model

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.model.enums.CardStaticImageType
import com.moengage.core.model.AccountMeta

internal class CardInfo(
    val accountMeta: AccountMeta,
    val categories: List<String>,
    val shouldShowAllTab: Boolean,
    val cards: List<Card>,
    val staticImagesAccessibilityData: Map<CardStaticImageType, AccessibilityData>
) {
    /**
     * Builds the text from every constructor value, so the nested cards and map appear through
     * their own toString output.
     */
    override fun toString(): String {
        return "CardInfo(accountMeta=$accountMeta, " +
            "categories=$categories, " +
            "shouldShowAllTab=$shouldShowAllTab, " +
            "cards=$cards, " +
            "staticImagesAccessibilityData=$staticImagesAccessibilityData)"
    }
}

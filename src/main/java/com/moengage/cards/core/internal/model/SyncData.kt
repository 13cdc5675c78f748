/*
 * Describes the cards sync response as a kotlinx.serialization data class, with the JSON keys held
 * in private constants. Each card entry is decoded through CardPayloadSerializer, while the
 * categories stay as a raw JsonArray.
 */
package com.moengage.cards.core.internal.model

import com.moengage.campaigns.core.model.AccessibilityData
import com.moengage.cards.core.internal.serializers.CardPayloadSerializer
import com.moengage.cards.core.model.enums.CardStaticImageType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

private const val CARD_CATEGORIES = "card_categories"

private const val SYNC_INTERVALS = "sync_intervals"

private const val DELETED_CARD_IDS = "deleted_card_ids"

private const val CARDS = "cards"

private const val SHOW_ALL_TAB = "show_all_tab"

private const val ACCESSIBILITY = "accessibility"

/**
 * When decoding, show_all_tab and accessibility may be missing and then fall back to false and an
 * empty map. The other keys must be present, although sync_intervals may hold null.
 */
@Serializable
internal data class SyncData(
  @SerialName(CARD_CATEGORIES)
  val categoriesList: JsonArray,
  @SerialName(SYNC_INTERVALS)
  val syncInterval: SyncInterval?,
  @SerialName(DELETED_CARD_IDS)
  val deletedCampaigns: Set<String>,
  @SerialName(CARDS)
  val cardList: List<@Serializable(with = CardPayloadSerializer::class) CardPayload>,
  @SerialName(SHOW_ALL_TAB)
  val shouldShowAllTab: Boolean = false,
  @SerialName(ACCESSIBILITY)
  val accessibilityData: Map<CardStaticImageType, AccessibilityData> = mapOf()
)

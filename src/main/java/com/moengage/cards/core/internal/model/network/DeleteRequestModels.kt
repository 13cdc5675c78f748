/*
 * Declares file-private attribute keys for lists of card ids and unique ids.
 */
package com.moengage.cards.core.internal.model.network

private const val REQUEST_ATTR_CARD_IDS = "card_ids"

private const val REQUEST_ATTR_UNIQUE_IDS = "unique_ids"

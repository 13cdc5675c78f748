/*
 * Private key names for a stats request payload, usable only within this file.
 */
package com.moengage.cards.core.internal.model

private const val CARD_ID_KEY = "card_id"

/**
 * These keys repeat the serial names used in GlobalCampaignState.
 */
private const val SHOW_COUNT_KEY = "show_count"

private const val HAS_CLICKED_KEY = "is_clicked"

private const val FIRST_SEEN_KEY = "first_seen"

private const val FIRST_DELIVERED_KEY = "first_delivered"

private const val QUERY_PARAMS_KEY = "query_params"

package com.moengage.cards.core.internal

/**
 * Prefix for log tags; carries the module version.
 */
internal const val TAG = "CardsCore_3.3.0_"

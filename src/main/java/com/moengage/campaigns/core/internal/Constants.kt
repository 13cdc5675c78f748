/*
 * Prefix that is joined with class names to form log tags.
 */
package com.moengage.campaigns.core.internal

internal const val MODULE_TAG = "CAMPAIGNS_CORE_1.4.0_"

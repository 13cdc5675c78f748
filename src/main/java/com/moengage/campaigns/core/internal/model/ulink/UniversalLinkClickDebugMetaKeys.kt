package com.moengage.campaigns.core.internal.model.ulink

/**
 * Keys used in the debug meta of a universal link click.
 */

const val DEBUG_META_RETRY_COUNT = "r_c"
/**
 * Debug-meta key for the reason behind a click retry.
 */
const val DEBUG_META_RETRY_REASON = "r_r"

/*
 * Defines shared string keys for universal link click tracking data.
 */
package com.moengage.campaigns.core.internal.model.ulink

/**
 * Data Key provided by the SDK
 * */
internal const val UNIVERSAL_CLICK_TRACK_DATA = "tracking_data"

internal const val UNIVERSAL_CLICK_TRACK_META_DATA = "meta_data"
internal const val UNIVERSAL_CLICK_TRACK_DEBUG_DATA = "debug_meta"
internal const val UNIVERSAL_CLICK_TRACK_CAMPAIGN_INFO_DATA = "moeq"
internal const val UNIVERSAL_CLICK_TRACK_TIME_STAMP_DATA = "timestamp"
/**
 * Also used as the JSON name of requestId in UniversalLinkClickTrackMetaData, so changing it
 * renames that key too.
 */
internal const val REQUEST_ID = "request_id"

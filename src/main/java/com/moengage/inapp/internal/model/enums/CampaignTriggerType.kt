/*
 * Lists the four trigger kinds an in-app campaign can be tied to.
 */
package com.moengage.inapp.internal.model.enums

internal enum class CampaignTriggerType {
    SCREEN_LOAD,
    SESSION_START,
    CUSTOM_EVENT,
    SHOW_PREVIEW,
}

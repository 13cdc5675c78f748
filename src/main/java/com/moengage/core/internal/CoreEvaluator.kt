package com.moengage.core.internal

/**
 * Rules shared by the campaign modules.
 */
class CoreEvaluator {

    /**
     * Whether the current time (hour, minute) falls in the display window given as HHmm numbers
     * (e.g. 930 for 09:30); a window whose end is before its start runs over midnight.
     */
    fun canShowCampaignNow(startTime: Long, endTime: Long, currentHour: Int, currentMinute: Int): Boolean {
        val now = currentHour * 100L + currentMinute
        // For a window of 2200..600, 23:30 gives 2330, which is at least 2200, so it shows. 12:00
        // gives 1200, which is in neither part, so it doesn't.
        return if (startTime <= endTime) now in startTime..endTime else now >= startTime || now <= endTime
    }
}

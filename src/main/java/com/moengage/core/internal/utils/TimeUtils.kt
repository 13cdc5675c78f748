package com.moengage.core.internal.utils

import java.util.Calendar
import java.util.Locale

fun currentMillis(): Long = System.currentTimeMillis()

/**
 * Integer division truncates, e.g. 1999 ms gives 1 s.
 */
fun currentSeconds(): Long = System.currentTimeMillis() / 1000

/**
 * The day of the week in English, e.g. "monday".
 */
internal fun getDayOfTheWeek(): String =
    Calendar.getInstance().getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH)!!.lowercase(Locale.ENGLISH)

/**
 * The part of the day: morning (5-12), afternoon (12-17), evening (17-21) or night.
 */
internal fun getTimeOfTheDay(): String = when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
    in 5..11 -> "morning"
    in 12..16 -> "afternoon"
    in 17..20 -> "evening"
    else -> "night"
}

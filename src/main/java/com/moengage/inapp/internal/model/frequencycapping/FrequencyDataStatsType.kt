/*
 * Maps Int codes to stats buckets: 0 to 6 are DAY_0 to DAY_6, 7 is LAST_HOUR and 8 is
 * LAST_SESSION.
 */
package com.moengage.inapp.internal.model.frequencycapping

internal enum class FrequencyDataStatsType(val value: Int) {
    DAY_0(0),
    DAY_1(1),
    DAY_2(2),
    DAY_3(3),
    DAY_4(4),
    DAY_5(5),
    DAY_6(6),
    LAST_HOUR(7),
    LAST_SESSION(8);

    companion object {
        /**
         * Returns null for any code with no matching entry, such as 9 or -1.
         */
        fun fromInt(intValue: Int): FrequencyDataStatsType? = entries.find { it.value == intValue }
    }
}

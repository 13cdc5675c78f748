/*
 * Turns a day offset or an ISO-8601 instant string into a local date-time in the system default
 * time zone, then compares it with an expected value. PAST and FUTURE shift currentTime by value
 * days. currentTime defaults to the moment the object is built. ABSOLUTE parses value instead.
 * getValue is recomputed on each comparison, and on, after and before look only at the calendar
 * date.
 */
package com.moengage.condition.evaluator.internal.model.datatype

import com.moengage.condition.evaluator.internal.model.DateValueType
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

internal class DateTimeDataType(
    private val value: String,
    private val type: DateValueType,
    private val currentTime: Instant = Clock.System.now(),
) : DataType<LocalDateTime> {

    override fun getValue(): LocalDateTime = when (type) {
        // value must parse as an Int or toInt throws; for example "3" gives three calendar days
        // before currentTime, counted in the system zone.
        DateValueType.PAST -> currentTime.minus(value.toInt(), DateTimeUnit.DAY, TimeZone.currentSystemDefault()).toLocalDateTime(TimeZone.currentSystemDefault())

        DateValueType.FUTURE -> currentTime.plus(value.toInt(), DateTimeUnit.DAY, TimeZone.currentSystemDefault()).toLocalDateTime(TimeZone.currentSystemDefault())

        DateValueType.ABSOLUTE -> Instant.parse(value).toLocalDateTime(TimeZone.currentSystemDefault())
    }

    /**
     * Compares the full date and time, unlike on, after and before, which drop the time of day.
     */
    override fun isEqual(expected: LocalDateTime): Boolean = getValue().compareTo(expected) == 0

    fun on(expected: LocalDateTime): Boolean = getValue().date == expected.date

    fun after(lowerRange: LocalDateTime): Boolean = getValue().date > lowerRange.date

    fun before(upperRange: LocalDateTime): Boolean = getValue().date < upperRange.date

    /**
     * Groups as on(lower) || (after(lower) && before(upper)), so the lower date is inclusive and
     * the upper date exclusive.
     */
    fun isBetween(lowerRange: LocalDateTime, upperRange: LocalDateTime): Boolean = on(lowerRange) || after(lowerRange) && before(upperRange)
}

/*
 * Plain immutable data classes describing an iCalendar VEVENT, its RRULE and its VALARMs, with the
 * value equality and copy that data classes give. Only uid, title and startDate must be given;
 * every other part of an event defaults to null, false or an empty list, and an RRULE with only a
 * frequency repeats every period (interval 1), counting weeks from Monday.
 */
package com.example.cal.ics

import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** An event as an iCalendar VEVENT describes it. */
data class IcsEvent(
    val uid: String,
    val title: String,
    val startDate: LocalDate,
    val endDate: LocalDate? = null,
    val isAllDay: Boolean = false,
    val recurrenceRule: IcsRRule? = null,
    val notes: String? = null,
    val startTime: LocalTime? = null,
    val durationMinutes: Int? = null,
    val location: String? = null,
    val alarms: List<IcsAlarm> = emptyList(),
    val vTimeZoneId: String? = null,
)

/** An RRULE. */
data class IcsRRule(
    val frequency: IcsFrequency,
    val interval: Int = 1,
    val byDay: List<ByDayEntry> = emptyList(),
    val byMonthDay: List<Int> = emptyList(),
    val byMonth: List<Int> = emptyList(),
    val bySetPos: List<Int> = emptyList(),
    val wkst: DayOfWeek = DayOfWeek.MONDAY,
    val count: Int? = null,
    val until: LocalDate? = null,
)

enum class IcsFrequency { DAILY, WEEKLY, MONTHLY, YEARLY }

/** A BYDAY entry: [day] in every week, or only in the [week]th of the period (negative from its end). */
data class ByDayEntry(val week: Int?, val day: DayOfWeek)

/** A VALARM that fires [trigger] minutes before the start. */
data class IcsAlarm(val action: IcsAlarmAction, val trigger: Int)

enum class IcsAlarmAction { Display }

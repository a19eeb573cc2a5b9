/*
 * Turns a JSON array of calendar entries into IcsEvent values. Each element goes through
 * toIcsEvent, which reads fields with the tolerant accessors at the bottom and passes any nested
 * rule object to toRRule, which uses weekday for day numbers. An element is dropped if it is not
 * an object, lacks a non-blank id or title or a numeric start, or throws while being read. Epoch
 * seconds become local date-times in the caller's time zone.
 */
package com.ralrazo.mac

import com.example.cal.ics.ByDayEntry
import com.example.cal.ics.IcsAlarm
import com.example.cal.ics.IcsAlarmAction
import com.example.cal.ics.IcsEvent
import com.example.cal.ics.IcsFrequency
import com.example.cal.ics.IcsRRule
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** Prefix for the uids of events read from the Mac calendar. */
const val MAC_CALENDAR_ID_PREFIX = "maccal:"

/**
 * Parses the JSON array sent by the Mac calendar bridge into [IcsEvent]s.
 *
 * `start`, `end` and `until` are seconds since the epoch, read into [timeZone]. Entries that are
 * malformed are skipped.
 */
fun parseMacCalendarEvents(
    json: String,
    timeZone: TimeZone = TimeZone.currentSystemDefault(),
): List<IcsEvent> {
    val array = Json.parseToJsonElement(json).jsonArray
    // runCatching catches the cast failure for non-object elements and any exception thrown while
    // reading fields, so one bad entry is skipped rather than failing the list; only input that
    // does not parse, or is not an array, throws.
    return array.mapNotNull { element -> runCatching { (element as JsonObject).toIcsEvent(timeZone) }.getOrNull() }
}

private fun JsonObject.toIcsEvent(timeZone: TimeZone): IcsEvent? {
    val id = string("id")?.takeIf { it.isNotBlank() } ?: return null
    val title = string("title")?.takeIf { it.isNotBlank() } ?: return null
    // A start is required but an end is optional; without an end the event has no end date and no
    // duration.
    val startInstant = instant("start") ?: return null
    val start = startInstant.toLocalDateTime(timeZone)
    val end = instant("end")?.toLocalDateTime(timeZone)
    // A missing or non-boolean value counts as false, but a non-primitive value makes
    // jsonPrimitive throw, which drops the whole event.
    val allDay = this["allDay"]?.jsonPrimitive?.booleanOrNull ?: false

    // A timed event from 09:00 to 10:30 gets a duration of 90 minutes. An all-day event ending on
    // day D gets endDate D+1, no start time and no duration.
    return IcsEvent(
        uid = MAC_CALENDAR_ID_PREFIX + id,
        title = title,
        startDate = start.date,
        // For all-day events the end date is moved one day later.
        endDate = end?.let { e -> if (allDay) e.date.plus(DatePeriod(days = 1)) else e.date },
        isAllDay = allDay,
        recurrenceRule = (this["rule"] as? JsonObject)?.toRRule(timeZone),
        notes = string("notes")?.takeIf { it.isNotBlank() },
        startTime = if (allDay) null else start.time,
        durationMinutes = if (allDay || end == null) null else minutesBetween(start, end, timeZone),
        location = string("location")?.takeIf { it.isNotBlank() },
        alarms = ((this["alarms"] as? JsonArray) ?: emptyList()).mapNotNull { el ->
            (el as? JsonObject)?.int("offsetMinutes")?.let { IcsAlarm(action = IcsAlarmAction.Display, trigger = it) }
        },
        // The event's own time zone id, if the bridge sends one.
        vTimeZoneId = string("timeZone"),
    )
}

private fun JsonObject.toRRule(timeZone: TimeZone): IcsRRule? {
    // Any other number, or a missing frequency, yields no rule at all rather than a dropped event.
    val frequency = when (int("frequency")) {
        0 -> IcsFrequency.DAILY
        1 -> IcsFrequency.WEEKLY
        2 -> IcsFrequency.MONTHLY
        3 -> IcsFrequency.YEARLY
        else -> return null
    }
    return IcsRRule(
        frequency = frequency,
        interval = int("interval")?.takeIf { it > 0 } ?: 1,
        byDay = ((this["daysOfWeek"] as? JsonArray) ?: emptyList()).mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Entries whose day is missing or outside 1 to 7 are skipped.
            val day = weekday(obj.int("day") ?: return@mapNotNull null) ?: return@mapNotNull null
            // A week of 0 is read as no week position, so the entry applies to every such weekday.
            ByDayEntry(week = obj.int("week")?.takeIf { it != 0 }, day = day)
        },
        byMonthDay = ints("daysOfMonth"),
        byMonth = ints("months"),
        bySetPos = ints("setPositions"),
        wkst = int("firstDayOfWeek")?.let(::weekday) ?: DayOfWeek.MONDAY,
        count = int("count")?.takeIf { it > 0 },
        // Only the date of `until` in the given time zone is kept.
        until = instant("until")?.toLocalDateTime(timeZone)?.date,
    )
}

/** Weekday numbering: 1 = Sunday … 7 = Saturday. */
private fun weekday(number: Int): DayOfWeek? = when (number) {
    1 -> DayOfWeek.SUNDAY
    2 -> DayOfWeek.MONDAY
    3 -> DayOfWeek.TUESDAY
    4 -> DayOfWeek.WEDNESDAY
    5 -> DayOfWeek.THURSDAY
    6 -> DayOfWeek.FRIDAY
    7 -> DayOfWeek.SATURDAY
    else -> null
}

/**
 * Converting back to instants counts real elapsed time, so a span across a clock change can differ
 * from the wall-clock gap.
 */
private fun minutesBetween(start: LocalDateTime, end: LocalDateTime, timeZone: TimeZone): Int? {
    val minutes = (end.toInstant(timeZone) - start.toInstant(timeZone)).inWholeMinutes.toInt()
    // Zero or negative spans give no duration.
    return minutes.takeIf { it > 0 }
}

// ---- Tolerant JsonObject accessors ------------------------------------------------------------

private fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)
    ?.takeIf { it.isString }?.content

/**
 * Fractional numbers are truncated, so 2.7 reads as 2.
 */
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)
    ?.let { it.intOrNull ?: it.doubleOrNull?.toInt() }

/**
 * Elements that are not integers are dropped, and a missing key gives an empty list.
 */
private fun JsonObject.ints(key: String): List<Int> = ((this[key] as? JsonArray) ?: emptyList())
    .mapNotNull { (it as? JsonPrimitive)?.intOrNull }

/**
 * Fractions of a second are kept to the millisecond, so 1.5 becomes 1500 ms.
 */
private fun JsonObject.instant(key: String): Instant? = (this[key] as? JsonPrimitive)
    ?.doubleOrNull?.let { seconds -> Instant.fromEpochMilliseconds((seconds * 1000).toLong()) }

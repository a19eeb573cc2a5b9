/*
 * Brings the device's calendar events into the store. A read yields an OSCalendarImportResult, and
 * each IcsEvent becomes an EventSeries carrying OS_CALENDAR_SOURCE_ID, which is what removal by
 * source matches on. inStableOrder sorts by uid, then start date, then start time, with null times
 * first. On a re-read, mergeOsCalendarFields keeps only tagId from the stored copy and takes every
 * other field, id included, from the incoming one. It returns null when the result equals the
 * stored copy.
 */
package com.ralrazo.ics

import com.example.cal.ics.IcsEvent
import com.ralrazo.models.EventSeries

/** What a read of the device's calendars gave. */
sealed interface OSCalendarImportResult {
    data class Success(val events: List<IcsEvent>) : OSCalendarImportResult
    data class Failed(val message: String) : OSCalendarImportResult
    data object PermissionDenied : OSCalendarImportResult
}

/** Where events imported from the device's calendars are kept. */
enum class DeviceCalendarDestination { Shared, ThisDeviceOnly }

/** A copy of an event in a remote calendar; no member is read by this program. */
class ImportedCopy

/** The source id of copies imported from the device's calendars. */
const val OS_CALENDAR_SOURCE_ID = "os_calendar"

/** The events ordered by uid, then start, so a pass over them does not depend on the read's order. */
fun inStableOrder(events: List<IcsEvent>): List<IcsEvent> =
    events.sortedWith(compareBy<IcsEvent> { it.uid }.thenBy { it.startDate }.thenBy { it.startTime })

/** The event as the store keeps it, marked as a copy from the device's calendars. */
fun IcsEvent.toEventSeries(): EventSeries = EventSeries(
    id = uid,
    title = title,
    startDate = startDate,
    endDate = endDate,
    startTime = startTime,
    durationMinutes = durationMinutes,
    isAllDay = isAllDay,
    location = location,
    notes = notes,
    recurrence = recurrenceRule,
    alarmMinutes = alarms.map { it.trigger },
    timeZoneId = vTimeZoneId,
    sourceId = OS_CALENDAR_SOURCE_ID,
)

/**
 * The stored copy with the device's fields taken from [incoming], keeping what the app added
 * itself; null when nothing changes.
 */
fun mergeOsCalendarFields(current: EventSeries, incoming: EventSeries): EventSeries? =
    incoming.copy(tagId = current.tagId).takeIf { it != current }

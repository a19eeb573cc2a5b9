package com.ralrazo.models

import com.example.cal.ics.IcsRRule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * An event as the store keeps it: its first day and time, and the rule that repeats it.
 * [sourceId] names where an imported copy came from; [tagId] is the app's own, never imported.
 */
data class EventSeries(
    val id: String,
    val title: String,
    val startDate: LocalDate,
    val endDate: LocalDate? = null,
    val startTime: LocalTime? = null,
    val durationMinutes: Int? = null,
    val isAllDay: Boolean = false,
    val location: String? = null,
    val notes: String? = null,
    val recurrence: IcsRRule? = null,
    val alarmMinutes: List<Int> = emptyList(),
    val timeZoneId: String? = null,
    val sourceId: String? = null,
    val tagId: String? = null,
)

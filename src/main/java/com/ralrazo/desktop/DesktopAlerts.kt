/*
 * Turns stored events into timed alerts and hands them to the platform. plannedAlerts computes
 * when each alert fires, and handAlerts uses the device setting to decide whether to send the
 * alerts or clear them.
 */
package com.ralrazo.desktop

import com.ralrazo.models.EventSeries
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant

/**
 * Hands the planned alerts of [events] to [alerts], asking for access first when it never was.
 * With alerts off on this device, the notifications and the alarms are both emptied.
 */
fun handAlerts(alerts: AlertDelivery, events: List<EventSeries>, now: Instant = Clock.System.now()) {
    val on = DesktopPreferences.alertsOnThisDevice
    // Access is asked for only while it is NotAsked; the answer to the prompt is not checked here.
    if (on && alerts.access() == AlertAccess.NotAsked) alerts.requestAccess()
    val planned = if (on) plannedAlerts(events, now) else emptyList()
    // The delivery sends notifications only when access is granted.
    alerts.replaceNotifications(planned)
    if (alerts.alarmsRing()) alerts.replaceAlarms(planned)
}

/**
 * One alert for each alarm of an event, its minutes before the event's start (in this device's
 * time zone, which the stored dates and times are in), from [now] on.
 */
fun plannedAlerts(events: List<EventSeries>, now: Instant): List<PlannedAlert> = events.flatMap { event ->
    val start = event.startDate.atTime(event.startTime ?: LocalTime(0, 0)).toInstant(TimeZone.currentSystemDefault())
    val body = "${event.startDate} " + (event.startTime?.let { "at $it" } ?: "all day")
    event.alarmMinutes.map { minutes ->
        PlannedAlert("${event.id}#$minutes", event.title, body, (start - minutes.minutes).toEpochMilliseconds())
    }
}.filter { it.atEpochMillis > now.toEpochMilliseconds() }

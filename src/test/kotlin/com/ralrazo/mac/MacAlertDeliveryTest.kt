/*
 * Checks how MacAlertDelivery hands planned alerts to the bridge as JSON: which alarms reach
 * notifications and alarms, how alert times and tags are written, and when nothing is sent. Each
 * test starts from freshPreferences and reads back what the bridge holds as a JSON array of
 * objects.
 */
package com.ralrazo.mac

import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.PlannedAlert
import com.ralrazo.desktop.handAlerts
import com.ralrazo.models.EventSeries
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

class MacAlertDeliveryTest {
    /**
     * The alarm status is set before the delivery is built, and JUnit gives each test a new bridge
     * and a new delivery.
     */
    private val bridge = BridgeStandIn().apply { alarmsStatus = 1 }
    private val delivery = MacAlertDelivery(MacNative(bridge))

    @Before
    fun setUp() = freshPreferences()

    private fun handed(json: String?) = Json.parseToJsonElement(json!!).jsonArray.map { it.jsonObject }

    @Test
    fun storedEventsAlarmsReachNotificationsAndAlarms() {
        val day = LocalDate(2030, 3, 4)
        val start = day.atTime(9, 0).toInstant(TimeZone.currentSystemDefault())
        val events = listOf(
            EventSeries("maccal:a", "Dentist", day, startTime = LocalTime(9, 0), alarmMinutes = listOf(10, 120)),
            EventSeries("maccal:b", "Past", LocalDate(2020, 1, 1), alarmMinutes = listOf(5)),
        )
        // now is 8:00 on the day, so the 10-minute alarm at 8:50 lies ahead, while the 120-minute
        // one at 7:00 and the 2020 event have passed; one alert is sent.
        handAlerts(delivery, events, now = start - 1.hours)

        assertEquals("access asked first", 1, bridge.notifyStatus)
        val sent = handed(bridge.notificationsJson).single()
        assertEquals("maccal:a#10", sent.getValue("id").toString().trim('"'))
        // at is in epoch seconds: start less 600, which is the 10 minutes before.
        assertEquals((start.epochSeconds - 600).toDouble(), sent.getValue("at").toString().toDouble(), 0.0)
        assertFalse("no tag key without a tag", "tag" in sent)
        assertEquals(bridge.notificationsJson, bridge.alarmsJson)

        DesktopPreferences.alertsOnThisDevice = false
        handAlerts(delivery, events, now = Instant.fromEpochSeconds(0))
        // With alerts off on this device, both lists are replaced with empty arrays rather than
        // left as they were.
        assertEquals("[]" to "[]", bridge.notificationsJson to bridge.alarmsJson)
    }

    @Test
    fun alertTimesKeepTheirFractionAndTheirTag() {
        bridge.notifyStatus = 1
        delivery.replaceNotifications(listOf(PlannedAlert("x", "Call", "now", 1500, tag = "work")))
        val sent = handed(bridge.notificationsJson).single()
        // 1500 is written as 1.5, so the fraction of a second is kept.
        assertEquals("1.5" to "\"work\"", sent.getValue("at").toString() to sent.getValue("tag").toString())
    }

    @Test
    fun refusedOrUnknownAccessSendsNothing() {
        // Statuses 2 and -1 both make replaceNotifications return false without writing anything.
        for (status in listOf(2, -1)) {
            bridge.notifyStatus = status
            assertFalse(delivery.replaceNotifications(listOf(PlannedAlert("x", "Call", "now", 1500))))
        }
        assertNull(bridge.notificationsJson)
    }

    @Test
    fun alarmsRingOnlyWhenTheHelperIsEnabledAndTheBridgeBundled() {
        bridge.alarmsStatus = 2
        assertFalse(delivery.alarmsRing())
        assertEquals(MacNative.AlarmHelperStatus.RequiresApproval, MacAlarmHelper.status)

        bridge.bundled = false
        assertFalse(delivery.replaceAlarms(emptyList()))
        assertNull(bridge.alarmsJson)
    }
}

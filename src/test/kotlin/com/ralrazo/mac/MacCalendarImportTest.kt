/*
 * Drives MacCalendarRepository over two MemoryEventRepository stores, shared and local, with the
 * Mac's events given to the bridge as JSON. It checks that an import maps fields, merges onto
 * stored copies, drops events gone from the Mac, honours recorded deletions and routes copies by
 * DesktopPreferences.calendarDestination. It also checks that a refused or failed read leaves the
 * store alone, which malformed entries parsing skips, and that the observer stops when told.
 */
package com.ralrazo.mac

import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.MemoryEventRepository
import com.ralrazo.ics.DeviceCalendarDestination
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class MacCalendarImportTest {
    private val bridge = BridgeStandIn().apply { calendarStatus = 1 }
    private val shared = MemoryEventRepository()
    private val local = MemoryEventRepository()
    private val repository = MacCalendarRepository(shared, local, MacNative(bridge))

    @Before
    fun setUp() {
        freshPreferences()
        repository.osSyncEnabled = true
    }

    /**
     * end is start plus 3600, so each event lasts 60 minutes; extra is spliced in raw and must
     * begin with a comma.
     */
    private fun event(id: String, title: String, start: Long = 1_900_000_800, extra: String = "") =
        """{"id":"$id","title":"$title","start":$start,"end":${start + 3600}$extra}"""

    private fun macHolds(vararg events: String) {
        bridge.eventsJson = events.joinToString(",", "[", "]")
    }

    private fun import() = runBlocking { repository.importOsCalendar() }
    private fun ids(store: MemoryEventRepository) = store.allRawEvents.map { it.id }

    @Test
    fun importsMergesRemovesAndRoutesTheMacsEvents() {
        macHolds(
            event("a", "Dentist", extra = ""","location":"High St","notes":"Card","alarms":[{"offsetMinutes":15}],"rule":{"frequency":1,"daysOfWeek":[{"day":2}]}"""),
            event("b", "Walk"),
        )
        // The return value counts the events brought in, and stored ids gain the maccal: prefix.
        assertEquals(2, import())
        val dentist = shared.findRawEvents(setOf("maccal:a")).single()
        assertEquals(listOf("Dentist", "High St", "Card", "os_calendar"), listOf(dentist.title, dentist.location, dentist.notes, dentist.sourceId))
        assertEquals(listOf(15), dentist.alarmMinutes)
        assertEquals(60, dentist.durationMinutes)
        assertEquals(kotlinx.datetime.DayOfWeek.MONDAY, dentist.recurrence!!.byDay.single().day)
        assertEquals(bridge.handedOut, bridge.freed)

        // A re-read takes the Mac's fields and keeps the app's own; an event gone from the Mac goes.
        shared.upsertEvent(dentist.copy(tagId = "health"))
        macHolds(event("a", "Dentist at 10"))
        // b is no longer on the Mac, so it is removed and only a is counted.
        assertEquals(1, import())
        val merged = shared.allRawEvents.single()
        assertEquals("Dentist at 10" to "health", merged.title to merged.tagId)

        // A copy deleted here stays deleted.
        repository.deleteEvent(merged.startDate, merged.id)
        // The recorded deletion keeps a from coming back, so nothing is imported.
        assertEquals(0, import())
        assertTrue(shared.allRawEvents.isEmpty())

        // Kept on this Mac only: the copies move to the local store, and edits and deletes go there.
        shared.upsertEvent(merged.copy(id = "own", sourceId = null))
        macHolds(event("c", "Gym"), event("d", "Swim"))
        DesktopPreferences.calendarDestination = DeviceCalendarDestination.ThisDeviceOnly
        assertEquals(2, import())
        assertEquals(listOf("own"), ids(shared))
        val gym = local.findRawEvents(setOf("maccal:c")).single()
        // Edits and deletes made through the repository reach the local store, where the copy now
        // lives.
        repository.updateEvent(gym.startDate, gym.id, gym.copy(title = "Gym class"))
        assertEquals("Gym class", local.findRawEvents(setOf("maccal:c")).single().title)
        repository.deleteEvent(gym.startDate, gym.id)
        assertEquals(listOf("maccal:d"), ids(local))

        // Back to the shared store, then every copy taken away by source.
        DesktopPreferences.calendarDestination = DeviceCalendarDestination.Shared
        // Only d moves back, because c was deleted; shared lists own then maccal:d in insertion
        // order.
        assertEquals(1, import())
        assertEquals(listOf("own", "maccal:d"), ids(shared))
        assertTrue(local.allRawEvents.isEmpty())
        repository.deleteEventsBySource("os_calendar")
        assertEquals(listOf("own"), ids(shared))
    }

    @Test
    fun noAccessOrAFailedReadLeavesTheStoreAlone() {
        macHolds(event("a", "Dentist"))
        import()
        // Refused access with an empty Mac must not wipe the stored copy, and neither must the
        // null read below.
        bridge.calendarStatus = 2
        macHolds()
        assertEquals(0, import())
        bridge.calendarStatus = 1
        bridge.eventsJson = null
        assertEquals(0, import())
        assertEquals(listOf("maccal:a"), ids(shared))

        var granted: Boolean? = null
        MacPermissions.requestCalendar { granted = it }
        assertEquals("no bridge here, so no access", false, granted)
    }

    @Test
    fun malformedEntriesAreSkippedButNotAWrongShape() {
        // A blank title, a missing start and a non-object entry are each skipped, while a
        // top-level object in place of an array fails the whole parse.
        val events = parseMacCalendarEvents(
            """[${event("a", "Dentist")}, {"id":"b","title":" ","start":1}, {"id":"c","title":"No start"}, 7]""",
        )
        assertEquals(listOf("maccal:a"), events.map { it.uid })
        assertTrue(runCatching { parseMacCalendarEvents("""{"id":"a"}""") }.isFailure)
    }

    @Test
    fun aChangeInTheCalendarsFiresTheObserverUntilStopped() {
        var changes = 0
        repository.startOsCalendarObserver { changes++ }
        // The one change before stopping is counted, the one after is not delivered, and
        // MacNative.instance is null afterwards.
        bridge.fireChange()
        repository.stopOsCalendarObserver()
        bridge.fireChange()
        assertEquals(1, changes)
        assertNull(MacNative.instance)
    }
}

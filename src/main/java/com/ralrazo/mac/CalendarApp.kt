/*
 * Offers the calendars on this Mac as an import source. Import is possible only while
 * MacNative.instance is non-null, and each repository it builds joins the shared and local
 * repositories with that native bridge.
 */
package com.ralrazo.mac

import com.ralrazo.data.EventRepository
import com.ralrazo.desktop.DeviceCalendar

/** [DeviceCalendar] that imports events from the calendars on this Mac through [MacNative]. */
object CalendarApp : DeviceCalendar {

    override val label = "Import from Calendar"
    override val detail = "Events from the calendars on this Mac"
    override val idPrefix = MAC_CALENDAR_ID_PREFIX

    /**
     * Read on each access, so the answer follows the bridge as it is at call time.
     */
    override val canImport get() = MacNative.instance != null

    override fun repository(shared: EventRepository, local: EventRepository): EventRepository =
        MacCalendarRepository(shared, local, MacNative.instance)

    override fun requestAccess(done: (Boolean) -> Unit) = MacPermissions.requestCalendar(done)
}

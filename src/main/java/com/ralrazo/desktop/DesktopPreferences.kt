/*
 * Settings are read through a cache that holds one entry per key. Each write goes to the node,
 * flushes it and then updates the cached entry. open switches to a different node and empties the
 * cache, so it must run before the first read.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ralrazo.ics.DeviceCalendarDestination
import java.util.prefs.Preferences
import kotlin.reflect.KProperty

/**
 * The settings of this device, kept with java.util.prefs. Each value is Compose state, so what
 * shows it follows a change.
 */
object DesktopPreferences {
    private var node: Preferences = Preferences.userRoot().node("com/ralrazo/desktop")
    private val states = mutableMapOf<String, MutableState<String?>>()

    /** Keeps the settings under the node that [key] names; called before any is read. */
    fun open(key: String) {
        node = Preferences.userRoot().node("com/ralrazo/$key")
        states.clear()
    }

    /**
     * A key is read from the node once and then cached; later changes made to the node outside
     * write are not picked up.
     */
    private fun state(name: String) = states.getOrPut(name) { mutableStateOf(node.get(name, null)) }

    private fun write(name: String, value: String?) {
        if (value == null) node.remove(name) else node.put(name, value)
        node.flush()
        state(name).value = value
    }

    private class Flag(private val default: Boolean) {
        /**
         * The property's own name is the stored key. Stored text other than "true", in any letter
         * case, reads as false, and a missing key gives the default.
         */
        operator fun getValue(owner: Any, property: KProperty<*>) = state(property.name).value?.toBoolean() ?: default
        operator fun setValue(owner: Any, property: KProperty<*>, value: Boolean) = write(property.name, value.toString())
    }

    var calendarImportEnabled by Flag(false)
    var alertsOnThisDevice by Flag(true)
    var notesDaemonEnabled by Flag(false)
    var notesDaemonKeepsKey by Flag(false)
    var notesDaemonOffered by Flag(false)

    var calendarDestination: DeviceCalendarDestination
        get() = state("calendarDestination").value?.let(DeviceCalendarDestination::valueOf) ?: DeviceCalendarDestination.Shared
        set(value) = write("calendarDestination", value.name)

    var notesFolder: String?
        get() = state("notesFolder").value
        set(value) = write("notesFolder", value)

    /** Ids of imported events deleted here, which an import never brings back. */
    val deletedCalendarEvents: Set<String>
        get() = state("deletedCalendarEvents").value?.split('\n')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    fun rememberDeletedCalendarEvent(id: String) =
        write("deletedCalendarEvents", (deletedCalendarEvents + id).joinToString("\n"))
}

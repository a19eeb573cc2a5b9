// Stand-in for the macOS bridge library (libCalenditeBridge.dylib: EventKit calendars,
// notifications, the alarm login item, open panels), which MacNative loads only on macOS.
// Compiled with the tests, which hand it to MacNative(...).
package com.ralrazo.mac

import com.sun.jna.Memory
import com.sun.jna.Pointer

class BridgeStandIn : MacNative.BridgeLibrary {
    var bundled = true

    /** The statuses, as a device's settings: 0 not asked, 1 granted, 2 refused. */
    var calendarStatus = 0
    var notifyStatus = 0

    /** What the person answers at a prompt. */
    var grantsAtPrompt = true

    /** The alarm helper's status: 0 not registered, 1 enabled, 2 needs approval, 3 not found. */
    var alarmsStatus = 0

    /** The calendar events that the bridge serves, as JSON; null when Calendar does not answer. */
    var eventsJson: String? = null
    var chosenFile: String? = null
    var chosenFolder: String? = null

    /** What the app handed over. */
    var notificationsJson: String? = null
    var alarmsJson: String? = null

    var handedOut = 0
    var freed = 0
    private var observer: MacNative.ChangeCallback? = null

    /** Fires the registered observer, as a change in the calendars would. */
    fun fireChange() = observer?.invoke()

    override fun cb_is_bundled() = if (bundled) 1 else 0
    override fun cb_calendar_status() = calendarStatus
    override fun cb_calendar_request(): Int = prompt(calendarStatus).also { calendarStatus = it }.let { if (it == 1) 1 else 0 }
    override fun cb_calendar_events(from: Double, to: Double) = eventsJson?.let(::hand)
    override fun cb_calendar_observe(callback: MacNative.ChangeCallback?) { observer = callback }
    override fun cb_notify_status() = notifyStatus
    override fun cb_notify_request(): Int = prompt(notifyStatus).also { notifyStatus = it }.let { if (it == 1) 1 else 0 }
    override fun cb_notify_replace_all(requestsJson: String): Int { notificationsJson = requestsJson; return 0 }
    override fun cb_alarms_status() = alarmsStatus
    override fun cb_alarms_register() = alarmsStatus
    override fun cb_alarms_unregister() = alarmsStatus
    override fun cb_alarms_open_settings() {}
    override fun cb_alarms_replace_all(alarmsJson: String): Int { this.alarmsJson = alarmsJson; return 1 }
    override fun cb_choose_calendar_file() = chosenFile?.let(::hand)
    override fun cb_choose_folder() = chosenFolder?.let(::hand)

    override fun cb_free(buffer: Pointer?) {
        (buffer as Memory).close()
        freed++
    }

    private fun prompt(status: Int) = if (status != 0) status else if (grantsAtPrompt) 1 else 2

    /** [text] as a NUL-terminated UTF-8 string in native memory, for cb_free to take back. */
    private fun hand(text: String): Pointer {
        val bytes = text.toByteArray()
        handedOut++
        return Memory(bytes.size + 1L).apply { write(0, bytes, 0, bytes.size); setByte(bytes.size.toLong(), 0) }
    }
}

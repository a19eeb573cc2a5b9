/*
 * Wraps a native bridge library, loaded through JNA, that exposes calendar access and events,
 * calendar change observation, alert and alarm-helper control, and file and folder pickers. The
 * bridge's integer status codes are mapped into the Access and AlarmHelperStatus enums, and native
 * strings returned as pointers are copied and released through takeString. A single instance is
 * loaded lazily by the companion, and it is null when the library cannot be found or loaded. The
 * calendar observer is held in a field so it stays reachable while the bridge has it registered.
 */
package com.ralrazo.mac

import com.ralrazo.desktop.DesktopSystem
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.io.File

/**
 * JNA binding to the native macOS bridge library (`libCalenditeBridge.dylib`).
 */
class MacNative(private val library: BridgeLibrary) {

    /**
     * Each function binds by name to an exported symbol of the loaded library. Int results are
     * status codes that the wrapper methods interpret, and Pointer results are native strings that
     * must be handed back through cb_free.
     */
    interface BridgeLibrary : Library {
        fun cb_is_bundled(): Int
        fun cb_calendar_status(): Int
        fun cb_calendar_request(): Int
        fun cb_calendar_events(from: Double, to: Double): Pointer?
        fun cb_calendar_observe(callback: ChangeCallback?)
        fun cb_notify_status(): Int
        fun cb_notify_request(): Int
        fun cb_notify_replace_all(requestsJson: String): Int
        fun cb_alarms_status(): Int
        fun cb_alarms_register(): Int
        fun cb_alarms_unregister(): Int
        fun cb_alarms_open_settings()
        fun cb_alarms_replace_all(alarmsJson: String): Int
        fun cb_choose_calendar_file(): Pointer?
        fun cb_choose_folder(): Pointer?
        fun cb_free(buffer: Pointer?)
    }

    /**
     * Extending JNA's Callback lets an instance be passed to the bridge as a native function
     * pointer that takes no arguments.
     */
    fun interface ChangeCallback : Callback {
        fun invoke()
    }

    enum class Access { NotAsked, Granted, Refused;
        companion object {
            /**
             * Any code other than 0 or 1 counts as Refused, including negative ones, so a code of
             * 2 or -1 also gives Refused.
             */
            fun of(code: Int) = when (code) { 0 -> NotAsked; 1 -> Granted; else -> Refused }
        }
    }

    val isBundled: Boolean get() = library.cb_is_bundled() == 1

    fun calendarAccess(): Access = Access.of(library.cb_calendar_status())

    /**
     * Only a result of exactly 1 counts as granted; any other code gives false.
     */
    fun requestCalendarAccess(): Boolean = library.cb_calendar_request() == 1

    /** JSON of the events in the range, or null when the bridge returns nothing */
    fun calendarEventsJson(fromEpochSeconds: Double, toEpochSeconds: Double): String? =
        library.cb_calendar_events(fromEpochSeconds, toEpochSeconds)?.let(::takeString)

    fun observeCalendar(onChange: () -> Unit) {
        val callback = ChangeCallback { onChange() }
        // kept referenced while registered, so the bridge never holds a collected callback
        calendarCallback = callback
        // Calling this again overwrites calendarCallback, so only the newest callback stays
        // referenced on this side.
        library.cb_calendar_observe(callback)
    }

    fun stopObservingCalendar() {
        // Passing null is how the observer is cleared, and the field is dropped only afterwards,
        // so the callback stays reachable until the bridge has let go of it.
        library.cb_calendar_observe(null)
        calendarCallback = null
    }

    private var calendarCallback: ChangeCallback? = null

    /** null when the bridge reports a negative status */
    fun alertAccess(): Access? = library.cb_notify_status().takeIf { it >= 0 }?.let(Access::of)

    fun requestAlertAccess(): Boolean = library.cb_notify_request() == 1

    /**
     * The bridge's status code is returned unchanged for the caller to interpret.
     */
    fun replaceAlerts(requestsJson: String): Int =
        library.cb_notify_replace_all(requestsJson)

    enum class AlarmHelperStatus { Unavailable, NotRegistered, Enabled, RequiresApproval, NotFound;
        companion object {
            fun of(code: Int) = when (code) {
                // Code 0 means NotRegistered rather than Unavailable, and any code outside 0..3,
                // negatives included, gives Unavailable.
                0 -> NotRegistered; 1 -> Enabled; 2 -> RequiresApproval; 3 -> NotFound
                else -> Unavailable
            }
        }
    }

    fun alarmHelperStatus(): AlarmHelperStatus = AlarmHelperStatus.of(library.cb_alarms_status())

    fun registerAlarmHelper(): AlarmHelperStatus = AlarmHelperStatus.of(library.cb_alarms_register())

    fun unregisterAlarmHelper(): AlarmHelperStatus = AlarmHelperStatus.of(library.cb_alarms_unregister())

    fun openLoginItemsSettings() = library.cb_alarms_open_settings()

    /** true when the bridge accepted the replacement */
    fun replaceAlarms(alarmsJson: String): Boolean = library.cb_alarms_replace_all(alarmsJson) == 1

    fun chooseCalendarFile(): String? = library.cb_choose_calendar_file()?.let(::takeString)
    fun chooseFolder(): String? = library.cb_choose_folder()?.let(::takeString)

    // copies the native string and always hands the buffer back to the bridge
    private fun takeString(buffer: Pointer): String = try {
        // Reads a NUL-terminated string starting at offset 0 and decodes it as UTF-8.
        buffer.getString(0L, "UTF-8")
    } finally {
        library.cb_free(buffer)
    }

    companion object {
        private const val LIBRARY_FILE = "libCalenditeBridge.dylib"

        // null off macOS, or when the bridge library is missing or fails to load
        val instance: MacNative? by lazy { load() }

        private fun load(): MacNative? {
            if (!DesktopSystem.isMac) return null
            // When this property is unset, no bridge is looked for and the result is null.
            val resources = System.getProperty("compose.application.resources.dir") ?: return null
            val dylib = File(resources, LIBRARY_FILE)
            if (!dylib.isFile) return null
            return try {
                MacNative(Native.load(dylib.absolutePath, BridgeLibrary::class.java))
            } catch (t: Throwable) {
                System.err.println("Calendite: could not load the macOS bridge: ${t.message}")
                null
            }
        }
    }
}

package com.ralrazo.mac

import com.ralrazo.desktop.DesktopSharing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks for Calendar access from inside the app, and when access was already refused
 *  opens the System Settings pane instead. */
object MacPermissions {
    private const val CALENDARS_SETTINGS =
        "x-apple.systempreferences:com.apple.preference.security?Privacy_Calendars"

    const val NOTIFICATIONS_SETTINGS =
        "x-apple.systempreferences:com.apple.preference.notifications"

    private fun native(): MacNative? = MacNative.instance

    fun requestCalendar(done: (Boolean) -> Unit) {
        val native = native()
        // Without the bridge the answer is false at once, on the caller's thread.
        if (native == null) { done(false); return }
        DesktopSharing.scope.launch {
            // The prompt may block, so the native calls run on the IO dispatcher.
            val granted = withContext(Dispatchers.IO) {
                when (native.calendarAccess()) {
                    MacNative.Access.Granted -> true
                    // not asked yet — show the system prompt
                    MacNative.Access.NotAsked -> native.requestCalendarAccess()
                    // already refused — send the user to System Settings
                    MacNative.Access.Refused -> { openSettings(CALENDARS_SETTINGS); false }
                }
            }
            // Called back on the scope's dispatcher, not on IO.
            done(granted)
        }
    }

    fun openSettings(url: String) {
        // A failure to start `open` is swallowed and nothing is reported.
        try { ProcessBuilder("open", url).start() } catch (_: Throwable) { /* best-effort */ }
    }
}

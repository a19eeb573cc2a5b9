/*
 * Resets the test preferences node and points DesktopPreferences at it before each test.
 */
package com.ralrazo.mac

import com.ralrazo.desktop.DesktopPreferences
import java.util.prefs.Preferences

/** Starts a test on empty settings, kept apart from the program's own. */
fun freshPreferences() {
    Preferences.userRoot().node("com/ralrazo/test").apply { clear(); flush() }
    DesktopPreferences.open("test")
}

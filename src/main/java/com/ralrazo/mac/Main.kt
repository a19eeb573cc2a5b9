package com.ralrazo.mac

import com.ralrazo.Tab
import com.ralrazo.desktop.DesktopMenuActions
import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.runDesktopClient
import java.awt.Desktop
import java.awt.EventQueue

fun main(args: Array<String>) {
    // Set before runDesktopClient, since AWT reads these when its toolkit initializes.
    System.setProperty("apple.laf.useScreenMenuBar", "true")
    System.setProperty("apple.awt.application.name", "Calendite")
    DesktopPreferences.open(MacPlatform.preferencesKey)
    MacPlatform.onLaunch()
    runDesktopClient(MacPlatform, args)
}

/**
 * Routes the macOS app menu's About and Settings items to the matching in-app tabs.
 */
fun installAppMenuHandlers() {
    // Without Desktop support, no handlers are installed and nothing is reported.
    if (!Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
        desktop.setAboutHandler { showTab(Tab.About) }
    }
    if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
        desktop.setPreferencesHandler { showTab(Tab.More) }
    }
}

/** Navigates the calendar, if there is one, to the given tab on the event dispatch thread. */
private fun showTab(tab: Tab) {
    EventQueue.invokeLater {
        // Null when no calendar exists, in which case the menu click is ignored.
        DesktopMenuActions.calendar?.navigateTo(tab)
    }
}

/*
 * Declares what the desktop client needs from the operating system it runs on: the app's name,
 * alert delivery, the device's own calendars, background notes sync, file and folder pickers, and
 * extra menu items. DesktopClient holds one DesktopPlatform and calls into it from its menu
 * handlers. Where alerts is null, the client still lists events but hands out no alerts.
 */
package com.ralrazo.desktop

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import com.ralrazo.data.EventRepository
import com.ralrazo.linked.ClientVault
import com.ralrazo.ui.screens.weblink.LinkWording

/** What the desktop client needs from the system it runs on. */
interface DesktopPlatform {
    /**
     * Shown as the window title and in the About tab.
     */
    val appName: String
    /** Null where this system cannot show alerts. */
    val alerts: AlertDelivery?
    val deviceCalendar: DeviceCalendar
    /** Items added to the end of the Alerts menu. */
    val alertsMenuExtras: @Composable MenuScope.() -> Unit
    /** Items added to the end of the Notes menu. */
    val notesMenuExtras: @Composable MenuScope.() -> Unit
    /** Names the node under which [DesktopPreferences] are kept. */
    val preferencesKey: String
    val linkWording: LinkWording
    /**
     * DesktopClient calls appStartedSyncing at start and appStoppedSyncing at close. It calls
     * forget when the vault is locked, and notesFolderChanged then offerAfterFolderPick after a
     * folder is picked.
     */
    val backgroundSync: BackgroundSync
    /** The path of a calendar file the person picked, or null. */
    fun chooseCalendarFile(): String?
    /** The path of a folder the person picked, or null. */
    fun chooseFolder(): String?
}

/** The calendars kept by the system itself, which the app can import. */
interface DeviceCalendar {
    /**
     * The text of the Calendar menu's import item, which canImport enables.
     */
    val label: String
    val detail: String
    /** Starts the ids of the imported copies. */
    val idPrefix: String
    val canImport: Boolean
    /** The store that the client uses, over its [shared] and its [local] (this device only) stores. */
    fun repository(shared: EventRepository, local: EventRepository): EventRepository
    /** Asks for access to the calendars; [done] is told whether it is granted. */
    fun requestAccess(done: (Boolean) -> Unit)
}

/**
 * handAlerts asks for access only in NotAsked; Granted and Refused are left as they are.
 */
enum class AlertAccess { NotAsked, Granted, Refused }

/** An alert planned for [atEpochMillis]; alerts with the same [tag] belong together. */
data class PlannedAlert(val id: String, val title: String, val body: String, val atEpochMillis: Long, val tag: String? = null)

/** Hands the planned alerts to the system, as notifications and as alarms that ring. */
interface AlertDelivery {
    val isAvailable: Boolean
    fun access(): AlertAccess
    /** Shows the system's prompt; true when access is granted. */
    fun requestAccess(): Boolean
    fun openSettings()
    /** Replaces every planned notification; false when they could not be handed over. */
    fun replaceNotifications(alerts: List<PlannedAlert>): Boolean
    /** Whether alarms ring on this device. */
    fun alarmsRing(): Boolean
    /** Replaces every planned alarm; false when they could not be handed over. */
    fun replaceAlarms(alarms: List<PlannedAlert>): Boolean
    /** Alerts on this device were switched on or off; [then] runs once the system follows. */
    fun onSwitched(then: () -> Unit)
}

/** Keeps the notes folder syncing while the app is closed. */
interface BackgroundSync {
    /** A notes folder was just picked: the background sync may be offered. */
    fun offerAfterFolderPick(vault: ClientVault)
    /** The app opened and syncs itself: the background sync stands by. */
    suspend fun appStartedSyncing(vault: ClientVault)
    /** The app stopped syncing: the background sync resumes. */
    fun appStoppedSyncing()
    /** The vault was locked: the background sync stops and drops its key. */
    fun forget()
    /**
     * Called before offerAfterFolderPick, once the new folder is already stored in
     * DesktopPreferences.
     */
    fun notesFolderChanged()
}

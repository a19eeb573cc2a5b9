/*
 * Implements the desktop platform contract for macOS by pointing each hook at Mac-specific
 * objects. Alerts and the file and folder pickers go through the native bridge when it loaded, and
 * the pickers fall back to Swing dialogs otherwise. Every background-sync callback is forwarded to
 * MacNotesDaemon. onLaunch is the startup entry point, and NotesDaemonItems builds the menu rows
 * that show the notes daemon's state and its two toggles.
 */
package com.ralrazo.mac

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import com.ralrazo.desktop.AlertDelivery
import com.ralrazo.desktop.BackgroundSync
import com.ralrazo.desktop.DesktopPlatform
import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.DesktopSharing
import com.ralrazo.desktop.DeviceCalendar
import com.ralrazo.desktop.SwingPickers
import com.ralrazo.linked.ClientVault
import com.ralrazo.ui.screens.weblink.LinkWording

/**
 * The macOS desktop platform: native bridge where it loads, Swing pickers as the fallback.
 */
object MacPlatform : DesktopPlatform {
    override val appName = "Calendite for Mac"

    /**
     * Because this is lazy, the bridge is first consulted when alerts are read; without a bridge
     * it is null and there is no alert delivery.
     */
    override val alerts: AlertDelivery? by lazy { native()?.let(::MacAlertDelivery) }

    override val deviceCalendar: DeviceCalendar = CalendarApp

    override val alertsMenuExtras: @Composable MenuScope.() -> Unit =
        MacAlarmHelper.menuItems

    override val notesMenuExtras: @Composable MenuScope.() -> Unit =
        MacMenus.notesDaemonMenu

    override val preferencesKey = "mac"

    override val linkWording = LinkWording.Mac

    /**
     * The Swing picker runs whenever the native side yields null, whether there is no bridge or
     * the bridge picker itself returned nothing.
     */
    override fun chooseCalendarFile(): String? =
        native()?.chooseCalendarFile() ?: SwingPickers.chooseCalendarFile()

    override fun chooseFolder(): String? =
        native()?.chooseFolder() ?: SwingPickers.chooseFolder()

    /** Syncs the alarm helper, installs the notes daemon and the quit hook, and sets up
     *  the app menu handlers. */
    fun onLaunch() {
        MacAlarmHelper.sync()
        MacNotesDaemon.ensureInstalled()
        // marks the notes daemon idle when the process exits
        Runtime.getRuntime().addShutdownHook(Thread { MacNotesDaemon.appIdleNow() })
        installAppMenuHandlers()
    }

    /**
     * appStartedSyncing is a suspend function, so callers must invoke it from a coroutine; the
     * other members forward synchronously.
     */
    override val backgroundSync: BackgroundSync = object : BackgroundSync {
        override fun offerAfterFolderPick(vault: ClientVault) = MacNotesDaemon.offerAfterFolderPick(vault)
        override suspend fun appStartedSyncing(vault: ClientVault) {
            MacNotesDaemon.appStartedSyncing(vault)
        }
        override fun appStoppedSyncing() = MacNotesDaemon.appStoppedSyncing()
        override fun forget() = MacNotesDaemon.forget()
        override fun notesFolderChanged() = MacNotesDaemon.notesFolderChanged()
    }

    private fun native(): MacNative? = MacNative.instance
}

@Composable
internal fun MenuScope.NotesDaemonItems() {
    // The status text is shown as a disabled item whose click handler does nothing.
    Item(MacNotesDaemon.statusLine, enabled = false, onClick = {})
    CheckboxItem(
        "Keep Notes Syncing When Closed",
        checked = DesktopPreferences.notesDaemonEnabled,
        enabled = MacNotesDaemon.isAvailable,
        onCheckedChange = { MacNotesDaemon.setEnabled(it, DesktopSharing.vault) },
    )
    // This toggle is enabled only while the daemon is both available and enabled, so the sync key
    // setting cannot be changed while the daemon is off.
    CheckboxItem(
        "Keep Sync Key on This Mac",
        checked = DesktopPreferences.notesDaemonKeepsKey,
        enabled = MacNotesDaemon.isAvailable && DesktopPreferences.notesDaemonEnabled,
        onCheckedChange = {
            // Turning it on needs the user's confirmation; turning it off does not.
            if (!it || MacNotesDaemon.confirmKeepsKey()) MacNotesDaemon.setKeepsKey(it, DesktopSharing.vault)
        },
    )
}

/*
 * Runs the desktop calendar window: runDesktopClient creates and starts one DesktopClient, then
 * builds menus whose items call the client's methods. The client keeps a shared and a local
 * in-memory store under a repository that the platform builds. It imports the device's calendars
 * when allowed and recomputes the listed events and alerts whenever the shared store calls rearm.
 * Shown values are Compose state, so the window redraws as they change. The client is closed
 * before the application exits.
 */
package com.ralrazo.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.ralrazo.Tab
import com.ralrazo.ics.DeviceCalendarDestination
import com.ralrazo.models.EventSeries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Where the app menu's items lead: the open calendar window, null while there is none. */
object DesktopMenuActions {
    /**
     * Set by start and cleared by close, so a menu action that arrives after the window has closed
     * finds null.
     */
    var calendar: CalendarNavigator? = null
}

/** The tab that the calendar window shows. */
class CalendarNavigator {
    /**
     * Compose state with a private setter, so the tab changes only through navigateTo, and the tab
     * row redraws on each change.
     */
    var tab by mutableStateOf(Tab.Events)
        private set

    fun navigateTo(tab: Tab) {
        this.tab = tab
    }
}

/** The client's stores, over which [platform] builds its own, and the work that keeps them current. */
class DesktopClient(private val platform: DesktopPlatform) {
    val local = MemoryEventRepository()
    /**
     * Only the shared store gets rearm as its onRearm hook. Since rearm is private, the listed
     * events and the alerts refresh only when that store calls it.
     */
    val shared = MemoryEventRepository(onRearm = ::rearm)
    val repository = platform.deviceCalendar.repository(shared, local)
    val navigator = CalendarNavigator()

    /** The events of both stores, as the window lists them. */
    var events by mutableStateOf(emptyList<EventSeries>())
        private set
    var calendarFile by mutableStateOf<String?>(null)
        private set

    /** Imports and observes the device's calendars where that is on, and syncs the notes. */
    fun start() {
        DesktopMenuActions.calendar = navigator
        // Without device import, alerts are still rearmed once at start; with it, every import
        // ends in a rearm.
        if (repository.osSyncEnabled) importAndObserve() else repository.rearmAlerts()
        val vault = DesktopSharing.vault
        // Notes sync starts only with an unlocked vault and a chosen folder; appStartedSyncing
        // suspends, so it runs in a launched coroutine.
        if (vault.isUnlocked && DesktopPreferences.notesFolder != null) {
            DesktopSharing.scope.launch { platform.backgroundSync.appStartedSyncing(vault) }
        }
    }

    fun close() {
        DesktopMenuActions.calendar = null
        platform.backgroundSync.appStoppedSyncing()
    }

    /** Asks for the device's calendars, and when granted imports them and follows their changes. */
    fun enableImport() = platform.deviceCalendar.requestAccess { granted ->
        if (granted) {
            // A refusal changes nothing, and import stays off until a later request is granted.
            repository.osSyncEnabled = true
            importAndObserve()
        }
    }

    fun keepImportsOnThisDevice(onThisDevice: Boolean) {
        DesktopPreferences.calendarDestination =
            if (onThisDevice) DeviceCalendarDestination.ThisDeviceOnly else DeviceCalendarDestination.Shared
        // The destination is stored first; with import off, the choice just waits for the next
        // import.
        if (repository.osSyncEnabled) reimport()
    }

    private fun importAndObserve() {
        reimport()
        repository.startOsCalendarObserver(::reimport)
    }

    private fun reimport() {
        // Each call launches its own coroutine without waiting for earlier ones; rearmAlerts
        // follows the import so that the alerts cover what it brought in.
        DesktopSharing.scope.launch {
            repository.importOsCalendar()
            repository.rearmAlerts()
        }
    }

    /** Lists the stored events again and hands their alerts to the platform. */
    private fun rearm() {
        // Shared events come before local ones, and the list is replaced whole; it updates even
        // where the platform has no alerts.
        val stored = shared.allRawEvents + local.allRawEvents
        events = stored
        val alerts = platform.alerts ?: return
        // Runs on the IO dispatcher because requestAccess, which handAlerts may call, returns only
        // once the system prompt is answered.
        DesktopSharing.scope.launch(Dispatchers.IO) { handAlerts(alerts, stored) }
    }

    fun switchAlerts(on: Boolean) {
        DesktopPreferences.alertsOnThisDevice = on
        // Where alerts exist, rearming waits for the system to follow the switch through
        // onSwitched; elsewhere it happens at once. Either way, handAlerts then reads the new
        // setting.
        platform.alerts?.onSwitched(repository::rearmAlerts) ?: repository.rearmAlerts()
    }

    fun openCalendarFile() {
        // A cancelled pick returns early, keeping the previous file and the current tab; a chosen
        // file switches the window to More, where the file is shown.
        calendarFile = platform.chooseCalendarFile() ?: return
        navigator.navigateTo(Tab.More)
    }

    fun chooseNotesFolder() {
        // A cancelled pick changes nothing; otherwise the folder is stored before the background
        // sync hears of it and may offer itself.
        DesktopPreferences.notesFolder = platform.chooseFolder() ?: return
        platform.backgroundSync.notesFolderChanged()
        platform.backgroundSync.offerAfterFolderPick(DesktopSharing.vault)
    }

    fun lockVault() {
        DesktopSharing.vault.lock()
        platform.backgroundSync.forget()
    }
}

/** Opens the calendar window of [platform], with its menus, and runs until it is closed. */
fun runDesktopClient(platform: DesktopPlatform, args: Array<String>) = application {
    // remember keeps one client for the application's life, so start runs once rather than on
    // every recomposition.
    val client = remember { DesktopClient(platform).apply { start() } }
    Window(onCloseRequest = { client.close(); exitApplication() }, title = platform.appName) {
        MenuBar {
            Menu("Calendar") {
                Item(platform.deviceCalendar.label, enabled = platform.deviceCalendar.canImport, onClick = client::enableImport)
                CheckboxItem(
                    "Keep Imported Events on This Mac Only",
                    checked = DesktopPreferences.calendarDestination == DeviceCalendarDestination.ThisDeviceOnly,
                    onCheckedChange = client::keepImportsOnThisDevice,
                )
                Item("Open Calendar File…", onClick = client::openCalendarFile)
            }
            Menu("Alerts") {
                CheckboxItem("Alerts on This Device", checked = DesktopPreferences.alertsOnThisDevice, onCheckedChange = client::switchAlerts)
                platform.alertsMenuExtras(this)
            }
            Menu("Notes") {
                Item("Choose Notes Folder…", onClick = client::chooseNotesFolder)
                Item("Lock Vault", onClick = client::lockVault)
                platform.notesMenuExtras(this)
            }
        }
        CalendarWindow(platform, client)
    }
}

@Composable
private fun CalendarWindow(platform: DesktopPlatform, client: DesktopClient) {
    val text = TextStyle(color = Color(0xFF1B1F24), fontSize = 15.sp)
    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(Modifier.background(Color(0xFFE4E7EC))) {
            for (tab in Tab.entries) {
                val chosen = tab == client.navigator.tab
                BasicText(
                    tab.name,
                    Modifier.clickable { client.navigator.navigateTo(tab) }
                        .background(if (chosen) Color(0xFF2F6FDE) else Color(0xFFE4E7EC)).padding(16.dp, 10.dp),
                    style = text.copy(color = if (chosen) Color.White else text.color),
                )
            }
        }
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            val lines = when (client.navigator.tab) {
                // sortedBy is stable, so events on the same date keep the shared-before-local
                // order that rearm built; times are not compared.
                Tab.Events -> client.events.sortedBy { it.startDate }
                    .map { "${it.startDate}  ${it.startTime ?: "all day"}  ${it.title}" }
                    .ifEmpty { listOf("No events yet.") }
                Tab.More -> listOf(
                    "Import from this Mac's calendars: " + if (client.repository.osSyncEnabled) "on" else "off",
                    "Imported events kept: " + if (DesktopPreferences.calendarDestination == DeviceCalendarDestination.ThisDeviceOnly) "on this Mac only" else "in the shared calendar",
                    "Alerts on this device: " + if (DesktopPreferences.alertsOnThisDevice) "on" else "off",
                    "Notes folder: " + (DesktopPreferences.notesFolder ?: "none"),
                    "Calendar file: " + (client.calendarFile ?: "none"),
                )
                Tab.About -> listOf(platform.appName, "Version " + (DesktopSystem.appVersion ?: "development build"))
            }
            for (line in lines) BasicText(line, Modifier.padding(vertical = 4.dp), style = text)
        }
    }
}

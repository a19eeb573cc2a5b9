package com.ralrazo.mac

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.MenuScope
import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.DesktopSharing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the helper agent's on/off and its state, so the menu can show
 * instead of silently not ringing.
 */
internal object MacAlarmHelper {

    private val native get() = MacNative.instance

    /**
     * Starts as Unavailable until [sync] or an alert check sets it.
     */
    var status by mutableStateOf(MacNative.AlarmHelperStatus.Unavailable)
        internal set

    /**
     * Aligns the registration with the pref and refreshes [status].
     */
    fun sync(then: () -> Unit = {}) {
        // Without a bundled native bridge, [then] runs at once and [status] stays as it was.
        val bridge = native?.takeIf { it.isBundled } ?: return then()
        DesktopSharing.scope.launch {
            // Register or unregister on IO; [then] runs only after [status] holds the result.
            status = withContext(Dispatchers.IO) {
                if (DesktopPreferences.alertsOnThisDevice) bridge.registerAlarmHelper()
                else bridge.unregisterAlarmHelper()
            }
            then()
        }
    }

    fun openSettings() {
        // Without a native bridge this does nothing; a bundled app is not required here.
        val bridge = native ?: return
        DesktopSharing.scope.launch(Dispatchers.IO) { bridge.openLoginItemsSettings() }
    }

    /** Shown only when alarms ring on this device and System Settings still has to approve the helper. */
    val menuItems: @Composable MenuScope.() -> Unit = {
        val needsApproval = DesktopPreferences.alertsOnThisDevice &&
            status == MacNative.AlarmHelperStatus.RequiresApproval
        if (needsApproval) {
            Item("Let Alarms Ring When Calendite Is Closed…", onClick = ::openSettings)
        }
    }
}

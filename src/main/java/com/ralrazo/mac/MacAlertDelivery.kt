/*
 * Hands planned notifications and alarms to the native bridge as JSON text, and turns the bridge's
 * answers into AlertAccess values and Boolean results. Notifications are replaced only when access
 * is Granted, and alarms only when the app is bundled. Checking whether alarms ring also updates
 * MacAlarmHelper.status, which decides whether its menu item appears.
 */
package com.ralrazo.mac

import com.ralrazo.desktop.AlertAccess
import com.ralrazo.desktop.AlertDelivery
import com.ralrazo.desktop.PlannedAlert
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.put

/**
 * [AlertDelivery] that hands notifications and alarms to [MacNative].
 */
internal class MacAlertDelivery(private val native: MacNative) : AlertDelivery {

    override val isAvailable: Boolean get() = native.isBundled

    override fun access(): AlertAccess = when (native.alertAccess()) {
        MacNative.Access.Granted  -> AlertAccess.Granted
        // A null answer from the bridge counts the same as Refused.
        MacNative.Access.Refused, null -> AlertAccess.Refused
        MacNative.Access.NotAsked -> AlertAccess.NotAsked
    }

    override fun requestAccess() = native.requestAlertAccess()

    override fun openSettings() =
        MacPermissions.openSettings(MacPermissions.NOTIFICATIONS_SETTINGS)

    override fun replaceNotifications(alerts: List<PlannedAlert>): Boolean {
        if (native.alertAccess() != MacNative.Access.Granted) return false
        // Any negative result from the bridge means failure; zero or above counts as success.
        return native.replaceAlerts(alerts.encode()) >= 0
    }

    override fun alarmsRing(): Boolean {
        val status = native.alarmHelperStatus()
        MacAlarmHelper.status = status
        return status == MacNative.AlarmHelperStatus.Enabled
    }

    override fun replaceAlarms(alarms: List<PlannedAlert>): Boolean =
        native.isBundled && native.replaceAlarms(alarms.encode())

    override fun onSwitched(then: () -> Unit) = MacAlarmHelper.sync(then)

    /**
     * A JSON array of alerts, encoded with kotlinx.serialization; the
     * time is given in seconds.
     */
    private fun List<PlannedAlert>.encode(): String =
        buildJsonArray {
            for (alert in this@encode) addJsonObject {
                put("id", alert.id)
                put("title", alert.title)
                put("body", alert.body)
                // Milliseconds become fractional seconds; for example, 1500 ms gives 1.5.
                put("at", alert.atEpochMillis / 1000.0)
                // When tag is null, the key is left out entirely.
                alert.tag?.let { put("tag", it) }
            }
        }.toString()
}

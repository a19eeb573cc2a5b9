package com.ralrazo.mac

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.MenuScope
import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.DesktopSharing

@Composable
private fun MenuScope.NotesDaemonItems() {
    // Disabled with a no-op click, so the status line is display-only text.
    Item(MacNotesDaemon.statusLine, enabled = false, onClick = {})
    CheckboxItem(
        "Keep Notes Syncing When Closed",
        checked = DesktopPreferences.notesDaemonEnabled,
        enabled = MacNotesDaemon.isAvailable(),
        onCheckedChange = { MacNotesDaemon.setEnabled(it, DesktopSharing.vault) },
    )
    CheckboxItem(
        "Keep Sync Key on This Mac",
        checked = DesktopPreferences.notesDaemonKeepsKey,
        enabled = MacNotesDaemon.isAvailable() && DesktopPreferences.notesDaemonEnabled,
        onCheckedChange = {
            // Turning it on needs the user's confirmation; turning it off does not.
            if (!it || MacNotesDaemon.confirmKeepsKey()) MacNotesDaemon.setKeepsKey(it, DesktopSharing.vault)
        },
    )
}

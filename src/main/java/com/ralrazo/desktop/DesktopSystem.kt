/*
 * Gathers the desktop client's process-wide pieces: system facts read from JVM properties, one
 * coroutine scope and one vault shared by every part, HTML text for Swing dialogs, and Swing file
 * pickers. The vault's folder is built from DesktopSystem.dataDirectory, so the two objects are
 * tied by that path.
 */
package com.ralrazo.desktop

import com.ralrazo.linked.ClientVault
import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.swing.Swing

/** Facts about the system and the copy of the app that runs. */
object DesktopSystem {
    /**
     * A missing os.name reads as empty, so isMac is then false rather than a crash.
     */
    val isMac: Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac")

    /** The packaged app's version; null when run from the build. */
    val appVersion: String? = System.getProperty("jpackage.app-version")

    /** Where the app keeps its data: under the user's Application Support. */
    val dataDirectory: File
        get() = File(System.getProperty("user.home"), "Library/Application Support/Calendite")
}

/** What the parts of the client share: the scope that their work runs in, and the vault. */
object DesktopSharing {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Dispatchers.Swing runs
     * every launch on the Swing event thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)

    /**
     * Opened on first read, which creates the vault folder and key if absent; later reads reuse
     * that one vault.
     */
    val vault: ClientVault by lazy { ClientVault.open(File(DesktopSystem.dataDirectory, "vault")) }
}

/** Text for dialogs. */
object DesktopDialogs {
    /** [text] laid out for a JOptionPane, its lines wrapped and its blank lines kept. */
    fun wrapped(text: String): String = "<html><div style='width: 320px'>" +
        text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>"
}

/** The pickers where the system offers none of its own. */
object SwingPickers {
    fun chooseCalendarFile(): String? = choose(JFileChooser().apply {
        fileFilter = FileNameExtensionFilter("Calendar files (.ics)", "ics")
    })

    fun chooseFolder(): String? = choose(JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY })

    /**
     * Returns the chosen path only on approval, so a cancel or an error gives null; the dialog has
     * no parent component.
     */
    private fun choose(chooser: JFileChooser): String? =
        chooser.takeIf { it.showOpenDialog(null) == JFileChooser.APPROVE_OPTION }?.selectedFile?.path
}

package com.ralrazo.mac

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ralrazo.daemon.DaemonControlClient
import com.ralrazo.daemon.DaemonPaths
import com.ralrazo.daemon.LaunchAgent
import com.ralrazo.daemon.UnixSocketExchange
import com.ralrazo.desktop.DesktopDialogs
import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.DesktopSharing
import com.ralrazo.desktop.DesktopSystem
import com.ralrazo.linked.ClientVault
import com.ralrazo.linked.NotesDaemonConfig
import com.ralrazo.linked.NotesDaemonKey
import com.ralrazo.linked.NotesDaemonState
import com.ralrazo.logger.LogTags
import com.ralrazo.logger.Logger
import java.io.File
import javax.swing.JOptionPane
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The macOS "keep notes syncing when Calendite is closed" switch.
 *
 * A helper program, started at login through a launch agent, syncs the notes folder while
 * the app is closed. The switch is off by default and turning it on is offered, never
 * silent. While Calendite is open and syncing in-app, the helper stands by, so the two
 * never sync the same store at once. The key is handed to the helper over its control
 * socket; keeping it in the login keychain is a separate, confirmed choice.
 */
object MacNotesDaemon {

    /**
     * When `appVersion` is null, a separate id is used, so this copy's launch agent, state
     * directory and socket stay apart from those of the other copy.
     */
    private val id = if (DesktopSystem.appVersion != null) "com.calendite.notes-sync"
    else "com.calendite.notes-sync.dev"

    private val agent = LaunchAgent(id)

    private val paths: DaemonPaths by lazy {
        DaemonPaths.forDaemon(
            DesktopSystem.dataDirectory.path,
            System.getenv("TMPDIR")?.takeIf { it.isNotBlank() } ?: "/tmp",
            id,
        )
    }

    private val client: DaemonControlClient by lazy { DaemonControlClient(UnixSocketExchange(paths.socketPath)) }

    /** The helper program, when this Mac copy carries one. */
    private val program: File? by lazy {
        // Without the resources directory property there is no helper, and `isAvailable` is false.
        val bin = System.getProperty("compose.application.resources.dir") ?: return@lazy null
        val name = if (DesktopSystem.appVersion != null) "calendite-notes-sync" else "calendite-notes-sync-dev"
        File(bin, name).takeIf { it.isFile }?.also { it.setExecutable(true) }
    }

    val isAvailable: Boolean get() = program != null

    /** Human-readable state for the Settings screen, refreshed by the calls below. */
    var statusLine by mutableStateOf("Background sync: off"); private set

    /** While Calendite runs, the daemon stands by; this pings it so it knows the app is alive. */
    private var lease: Job? = null

    private const val HAND_OVER_ATTEMPTS = 20
    private const val HAND_OVER_RETRY_MILLIS = 250L
    // Longest wait for a running daemon sync before the calendar opens anyway.
    private const val IDLE_WAIT_MILLIS = 20_000L

    /**
     * Reinstall the helper when it is enabled, so its config and login entry match this copy
     * of the app. Best effort: a failure is logged, not thrown.
     */
    fun ensureInstalled() {
        if (!DesktopPreferences.notesDaemonEnabled) {
            refreshStatus(); return
        }
        DesktopSharing.scope.launch(Dispatchers.IO) {
            try {
                install()
            } catch (e: Throwable) {
                Logger.warning(LogTags.NOTES, "Notes daemon: could not install at start", throwable = e)
            }
            // The status is refreshed whether the install succeeded or failed.
            refreshStatus()
        }
    }

    /** The switch. Turning it OFF takes the daemon and its entry down both. */
    fun setEnabled(enabled: Boolean, vault: ClientVault? = null) {
        DesktopPreferences.notesDaemonEnabled = enabled
        // Switching off also drops the keychain choice, so a later re-enable starts with the key
        // held in memory only.
        if (!enabled) DesktopPreferences.notesDaemonKeepsKey = false
        DesktopSharing.scope.launch(Dispatchers.IO) {
            try {
                if (enabled) {
                    install()
                    if (vault != null) handOverKey(vault)
                } else {
                    // The key is cleared before the agent is removed, while the daemon can still
                    // be reached. A failure here does not stop the uninstall.
                    runCatching { client.command("clear-key") } // daemon may not be running at all
                    agent.uninstall()
                }
            } catch (e: Throwable) {
                Logger.warning(
                    LogTags.NOTES,
                    "Notes daemon: could not ${if (enabled) "start" else "stop"}",
                    throwable = e,
                )
            }
            refreshStatus()
        }
    }

    /**
     * Turn the restart-proof key on or off and pass the changed policy on to the running
     * daemon (see [handOverKey]).
     */
    fun setKeepsKey(keeps: Boolean, vault: ClientVault?) {
        DesktopPreferences.notesDaemonKeepsKey = keeps
        DesktopSharing.scope.launch(Dispatchers.IO) {
            try {
                // An unlocked vault resends the key together with the new policy. If there is no
                // unlocked vault, turning the policy on sends nothing, and the new value only
                // applies at the next hand-over.
                if (vault != null && vault.isUnlocked) handOverKey(vault) // set-key reapplies the stored policy
                else if (!keeps) client.command("clear-key") // nothing to hand over: at minimum, forget what it held
            } catch (e: Throwable) {
                Logger.warning(LogTags.NOTES, "Notes daemon: could not update the key", throwable = e)
            }
            refreshStatus()
        }
    }

    /**
     * The notes folder changed. The daemon reads that folder from its own config, not from
     * prefs, so the config file is rewritten.
     */
    fun notesFolderChanged() {
        if (!DesktopPreferences.notesDaemonEnabled) return
        DesktopSharing.scope.launch(Dispatchers.IO) {
            try {
                install()
            } catch (e: Throwable) {
                Logger.warning(LogTags.NOTES, "Notes daemon: could not restart for the new folder", throwable = e)
            }
            refreshStatus()
        }
    }

    /**
     * Calendite is opening and about to sync in-app. The daemon is told to stand by, gets the
     * key, and is given a short time to finish a running sync. A heartbeat then keeps telling
     * it that the app is still syncing.
     */
    suspend fun appStartedSyncing(vault: ClientVault) {
        // When the switch is off, no heartbeat is started. When the daemon is unreachable, the
        // heartbeat still starts.
        if (!DesktopPreferences.notesDaemonEnabled) return
        withContext(Dispatchers.IO) {
            try {
                client.command("app-syncing")
                handOverKey(vault)
                waitForIdleRun()
            } catch (e: Throwable) {
                // An unreachable daemon is logged; the in-app sync goes ahead regardless.
                Logger.debug(LogTags.NOTES, "Notes daemon: not reachable as the calendar opened (${e.message})")
            }
        }
        // Any previous heartbeat is cancelled first, so calling this twice never leaves two loops
        // pinging the daemon.
        lease?.cancel()
        lease = DesktopSharing.scope.launch(Dispatchers.IO) {
            while (true) {
                // The daemon is pinged every 120 s. A failed ping is swallowed so the loop keeps
                // running until it is cancelled.
                delay(120_000L)
                runCatching { client.command("app-syncing") }
                refreshStatus()
            }
        }
        refreshStatus()
    }

    /** Calendite is closing (or just finished its in-app pass): the daemon resumes its schedule. */
    fun appStoppedSyncing() {
        // The heartbeat is stopped even when the switch is off.
        lease?.cancel()
        lease = null
        if (!DesktopPreferences.notesDaemonEnabled) return
        DesktopSharing.scope.launch(Dispatchers.IO) {
            runCatching { client.command("app-idle") }
            refreshStatus()
        }
    }

    /**
     * The vault was locked or paired away: nothing behind it may keep syncing, and the key
     * the daemon held on its behalf is cleared.
     */
    fun forget() {
        lease?.cancel()
        lease = null
        // This is read before the preference is overwritten below. When it was false, the
        // preferences are still reset but the daemon is not contacted.
        val wasInstalled = DesktopPreferences.notesDaemonEnabled
        DesktopPreferences.notesDaemonEnabled = false
        DesktopPreferences.notesDaemonKeepsKey = false
        // The offer can be made afresh later rather than staying silent.
        DesktopPreferences.notesDaemonOffered = false
        if (!wasInstalled) return
        DesktopSharing.scope.launch(Dispatchers.IO) {
            runCatching { client.command("clear-key") }
            runCatching { agent.uninstall() }
            refreshStatus()
        }
    }

    /** Calendite is closing: tells the daemon, on the calling thread, that the app is idle. */
    fun appIdleNow() {
        if (!DesktopPreferences.notesDaemonEnabled) return
        // This blocks the caller for the length of one socket exchange. Any failure is ignored.
        runCatching { client.command("app-idle") }
    }

    /**
     * Offer the daemon right after the person picks a notes folder. Asked only once until
     * [forget] resets it. Blocking, because it runs at a user action.
     */
    fun offerAfterFolderPick(vault: ClientVault?) {
        // The flag is set before the dialog is shown, so dismissing the dialog also counts as
        // having asked.
        if (DesktopPreferences.notesDaemonOffered || DesktopPreferences.notesDaemonEnabled || !isAvailable) return
        DesktopPreferences.notesDaemonOffered = true
        val options = arrayOf("Keep Syncing", "Not Now")
        val choice = JOptionPane.showOptionDialog(
            null,
            DesktopDialogs.wrapped(
                "Calendite can keep this folder in step with your phone while the app is closed, " +
                    "through a small helper that starts when you log in.\n\n" +
                    "Your phone's key for this Mac stays in the helper's memory only. After a restart, " +
                    "syncing waits until you next open Calendite. You can change this under Settings.",
            ),
            "Keep Notes Syncing When Calendite Is Closed?",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0],
        )
        // `showOptionDialog` returns the chosen index, and index 0 ("Keep Syncing") equals
        // `YES_OPTION`. Closing the window returns `CLOSED_OPTION` (-1).
        if (choice == JOptionPane.YES_OPTION) setEnabled(true, vault)
    }

    /** Asks before the sync key is kept in the login keychain. */
    fun confirmKeepsKey(): Boolean {
        val options = arrayOf("Keep Key on This Mac", "Cancel")
        val choice = JOptionPane.showOptionDialog(
            null,
            DesktopDialogs.wrapped(
                "Notes then keep syncing after a restart without Calendite being opened.\n\n" +
                    "The key that opens this Mac's copy of your calendar is kept in your login keychain. " +
                    "Anyone who can log in to this Mac account can then read your calendar and notes " +
                    "without your phone.",
            ),
            "Keep the Sync Key on This Mac?",
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.WARNING_MESSAGE,
            null,
            options,
            options[1],
        )
        // Only "Keep Key on This Mac" (index 0) confirms. The default button is Cancel.
        return choice == JOptionPane.YES_OPTION
    }

    // region Internals.

    /**
     * Write the daemon's config and install its launch agent. Idempotent, so it also serves
     * as a repair.
     */
    private fun install() {
        // Throws `IllegalStateException` when no helper is bundled. Every caller catches it and
        // logs.
        val helper = checkNotNull(program) { "this build has no notes daemon" }
        val stateDir = File(paths.stateDirectory).apply { mkdirs() }
        File(stateDir, "notes-sync.json").writeText(
            NotesDaemonConfig(File(DesktopSystem.dataDirectory, "vault").path, DesktopPreferences.notesFolder, false).encode(),
        )
        agent.install(helper.path, paths, null)
    }

    /**
     * Send the vault's root key to the daemon over its control socket, zeroing the local copy
     * afterwards. Retries briefly because the socket may not be bound yet right after the
     * agent is loaded; the last failure is thrown to the caller.
     */
    private fun handOverKey(vault: ClientVault) {
        // With no root key copy available, nothing is sent and no error is raised.
        val key = vault.rootKeyCopy() ?: return
        try {
            val payload = NotesDaemonKey.of(key, DesktopPreferences.notesDaemonKeepsKey).encode()
            // The first 19 of 20 attempts swallow their failure and sleep 250 ms, which allows
            // about 4.75 s for the socket to be bound. The `return` inside `repeat` leaves
            // `handOverKey` itself, so `finally` still zeroes the key.
            repeat(HAND_OVER_ATTEMPTS - 1) {
                try {
                    client.command("set-key", payload)
                    return
                } catch (_: Exception) {
                    Thread.sleep(HAND_OVER_RETRY_MILLIS)
                }
            }
            client.command("set-key", payload) // the last attempt speaks: its failure is the caller's to see
        } finally {
            // This runs on success, on the early `return` and on a thrown failure, so the copied
            // key never outlives this call.
            key.fill(0)
        }
    }

    /**
     * Wait until the daemon reports no running job. Returns at once when the daemon is
     * unreachable; after [IDLE_WAIT_MILLIS] it logs a warning and returns anyway.
     */
    private fun waitForIdleRun() {
        // This polls every 250 ms for up to 20 s, which is about 80 status checks before giving
        // up.
        val deadline = System.currentTimeMillis() + IDLE_WAIT_MILLIS
        while (System.currentTimeMillis() < deadline) {
            // A null status means the daemon is unreachable, so the wait ends at once rather than
            // running until the deadline.
            val status = client.statusOrNull() ?: return // unreachable: nothing to wait for
            if (status.jobs.none { it.running }) return
            Thread.sleep(HAND_OVER_RETRY_MILLIS)
        }
        Logger.warning(LogTags.NOTES, "Notes daemon: still running a sync after ${IDLE_WAIT_MILLIS / 1_000} s; opening the calendar anyway")
    }

    private fun refreshStatus() {
        statusLine = describe()
    }

    /** Ask the running daemon for its own state and put it in words for Settings. */
    private fun describe(): String {
        if (!DesktopPreferences.notesDaemonEnabled) return "Background sync: off"
        // A failed exchange, a null reply or a decode error all read as "not running".
        val state = runCatching { client.command("notes-status")?.let { NotesDaemonState.decode(it) } }.getOrNull()
            ?: return "Background sync: not running"
        // Standing by is checked first, so a daemon that has no key yet still shows as standing by
        // while the app is open.
        val what = when {
            // Deliberately standing down while the app syncs, not stopped.
            state.appSyncing -> "standing by while Calendite is open"
            !state.hasKey -> "waiting for Calendite to be opened"
            state.lastOutcome == null -> "ready"
            else -> state.lastOutcome
        }
        val key = if (state.keptInKeychain) ", key kept on this Mac" else ""
        return "Background sync: $what$key"
    }

    // endregion
}

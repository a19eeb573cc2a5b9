/*
 * Tests how MacNotesDaemon switches on and off, keeps or forgets the key, and hands syncing over
 * to the app, all judged through its status line and the files it writes. Each test starts on
 * fresh preferences with the notes folder set to "/notes". Teardown switches the daemon off and
 * expects "off", so no test leaves an agent behind. The daemon's calls start coroutines in
 * DesktopSharing.scope, so each call goes through settle before any assertion reads statusLine.
 */
package com.ralrazo.mac

import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.DesktopSharing
import com.ralrazo.desktop.DesktopSystem
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Runs against the stand-ins for launchctl and the helper, which the build puts on PATH and in the resources folder. */
class MacNotesDaemonTest {
    private val id = "com.calendite.notes-sync.dev"
    /**
     * The launch agent's plist in the user's LaunchAgents folder, named after id; the tests check
     * its text, and check that it is gone after switching off.
     */
    private val agent = File(System.getProperty("user.home"), "Library/LaunchAgents/$id.plist")
    /**
     * The helper's config in a folder named after id under the app's data directory; that folder
     * also holds the keychain file that the forget test expects to be cleared.
     */
    private val config = File(DesktopSystem.dataDirectory, "$id/notes-sync.json")
    private val vault = DesktopSharing.vault

    @Before
    fun setUp() {
        freshPreferences()
        DesktopPreferences.notesFolder = "/notes"
    }

    @After
    fun stopHelper() {
        settle { MacNotesDaemon.setEnabled(false) }
        assertStatus("off")
    }

    /** Runs [action] and waits for the background work that it starts. */
    private fun settle(action: () -> Unit) {
        // Snapshotting the scope's children before the action means that only jobs the action
        // starts get joined. For example, with two jobs already running and one new job, the set
        // difference is just the new one.
        val work = DesktopSharing.scope.coroutineContext.job
        val running = work.children.toSet()
        action()
        // withTimeout throws after 15 seconds, so a stuck job fails the test instead of hanging
        // it. Jobs that start after the difference is taken are not waited for.
        runBlocking { withTimeout(15_000) { (work.children.toSet() - running).forEach { it.join() } } }
    }

    private fun assertStatus(expected: String) = assertEquals("Background sync: $expected", MacNotesDaemon.statusLine)

    private fun switchOn() {
        settle { MacNotesDaemon.setEnabled(true, vault) }
        assertStatus("ready")
    }

    @Test
    fun switchingOnInstallsAndStartsTheHelperWithTheKey() {
        switchOn()
        assertTrue(config.readText().contains("\"notesFolder\":\"/notes\""))
        assertTrue(agent.readText().contains("calendite-notes-sync-dev"))
    }

    @Test
    fun theHelperStandsByWhileTheAppSyncs() {
        switchOn()
        runBlocking { MacNotesDaemon.appStartedSyncing(vault) }
        assertStatus("standing by while Calendite is open")
        settle { MacNotesDaemon.appStoppedSyncing() }
        assertStatus("ready")
    }

    @Test
    fun aKeyKeptOnThisMacOutlivesTheHelpersRestart() {
        switchOn()
        settle { MacNotesDaemon.setKeepsKey(true, vault) }
        assertStatus("ready, key kept on this Mac")
        // A new folder reinstalls the agent, which restarts the helper. The new helper may not
        // answer at once; the app's next status check finds the key that it kept.
        DesktopPreferences.notesFolder = "/other"
        settle { MacNotesDaemon.notesFolderChanged() }
        // Polls every 100 ms for up to 15 seconds. Each round re-runs appStoppedSyncing to trigger
        // a fresh status check, and the loop stops as soon as the kept-key status shows. The
        // assertion below reports the failure if the deadline passes.
        val deadline = System.currentTimeMillis() + 15_000
        while (MacNotesDaemon.statusLine != "Background sync: ready, key kept on this Mac" && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            settle { MacNotesDaemon.appStoppedSyncing() }
        }
        assertStatus("ready, key kept on this Mac")
    }

    @Test
    fun switchingOffOrForgettingClearsTheKeyAndRemovesTheAgent() {
        switchOn()
        settle { MacNotesDaemon.setEnabled(false) }
        assertStatus("off")
        assertFalse(agent.exists())

        switchOn()
        settle { MacNotesDaemon.setKeepsKey(true, vault) }
        assertStatus("ready, key kept on this Mac")
        settle { MacNotesDaemon.forget() }
        assertStatus("off")
        assertFalse(agent.exists())
        assertFalse("keychain cleared", File(config.parentFile, "keychain").exists())
        assertFalse(DesktopPreferences.notesDaemonKeepsKey || DesktopPreferences.notesDaemonOffered)
    }

    @Test
    fun anUnreachableHelperReadsAsNotRunning() {
        // Only the preference is set and setEnabled is never called, so no agent is installed and
        // the status check finds no helper answering.
        DesktopPreferences.notesDaemonEnabled = true
        settle { MacNotesDaemon.appStoppedSyncing() }
        assertStatus("not running")
    }
}

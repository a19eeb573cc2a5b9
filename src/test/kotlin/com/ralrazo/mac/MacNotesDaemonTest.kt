package com.ralrazo.mac

import com.ralrazo.desktop.DesktopPreferences
import com.ralrazo.desktop.DesktopSharing
import com.ralrazo.desktop.DesktopSystem
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Runs against the stand-ins for launchctl and the helper, which the build puts on PATH and in the resources folder. */
class MacNotesDaemonTest {
    private val id = "com.calendite.notes-sync.dev"
    private val agent = File(System.getProperty("user.home"), "Library/LaunchAgents/$id.plist")
    private val config = File(DesktopSystem.dataDirectory, "$id/notes-sync.json")
    private val vault = DesktopSharing.vault

    @Before
    fun setUp() {
        freshPreferences()
        DesktopPreferences.notesFolder = "/notes"
    }

    @After
    fun stopHelper() {
        MacNotesDaemon.setEnabled(false)
        awaitStatus("off")
    }

    private fun awaitStatus(expected: String) {
        val deadline = System.currentTimeMillis() + 15_000
        while (MacNotesDaemon.statusLine != "Background sync: $expected" && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals("Background sync: $expected", MacNotesDaemon.statusLine)
    }

    private fun switchOn() {
        MacNotesDaemon.setEnabled(true, vault)
        awaitStatus("ready")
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
        awaitStatus("standing by while Calendite is open")
        MacNotesDaemon.appStoppedSyncing()
        awaitStatus("ready")
    }

    @Test
    fun aKeyKeptOnThisMacOutlivesTheHelpersRestart() {
        switchOn()
        MacNotesDaemon.setKeepsKey(true, vault)
        awaitStatus("ready, key kept on this Mac")
        // A new folder reinstalls the agent, which restarts the helper.
        DesktopPreferences.notesFolder = "/other"
        MacNotesDaemon.notesFolderChanged()
        awaitStatus("ready, key kept on this Mac")
    }

    @Test
    fun switchingOffOrForgettingClearsTheKeyAndRemovesTheAgent() {
        switchOn()
        MacNotesDaemon.setEnabled(false)
        awaitStatus("off")
        assertFalse(agent.exists())

        switchOn()
        MacNotesDaemon.setKeepsKey(true, vault)
        awaitStatus("ready, key kept on this Mac")
        MacNotesDaemon.forget()
        awaitStatus("off")
        assertFalse(agent.exists())
        assertFalse("keychain cleared", File(config.parentFile, "keychain").exists())
        assertFalse(DesktopPreferences.notesDaemonKeepsKey || DesktopPreferences.notesDaemonOffered)
    }

    @Test
    fun anUnreachableHelperReadsAsNotRunning() {
        DesktopPreferences.notesDaemonEnabled = true
        MacNotesDaemon.appStoppedSyncing()
        awaitStatus("not running")
    }
}

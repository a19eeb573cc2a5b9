/*
 * Keeps a 32-byte random root key in a file inside the vault folder and holds it in memory until
 * lock. open makes the folder and key on first use and otherwise reads the existing file.
 */
package com.ralrazo.linked

import java.io.File
import java.security.SecureRandom

/**
 * The vault folder of this device's copy of the calendar, holding its root key. It is unlocked
 * while the key is in memory; locking drops the key.
 */
class ClientVault private constructor(val directory: File, private var rootKey: ByteArray?) {

    val isUnlocked: Boolean get() = rootKey != null

    /** A copy of the root key for the caller to zero after use; null while locked. */
    fun rootKeyCopy(): ByteArray? = rootKey?.copyOf()

    fun lock() {
        // Zeroes the held array in place before dropping it; arrays from rootKeyCopy are separate
        // and are left as they are.
        rootKey?.fill(0)
        rootKey = null
    }

    companion object {
        private const val KEY_FILE = "root.key"

        /** The vault in [directory], unlocked with its root key, made at first use. */
        fun open(directory: File): ClientVault {
            val file = File(directory.apply { mkdirs() }, KEY_FILE)
            if (!file.isFile) file.writeBytes(ByteArray(32).also(SecureRandom()::nextBytes))
            return ClientVault(directory, file.readBytes())
        }
    }
}

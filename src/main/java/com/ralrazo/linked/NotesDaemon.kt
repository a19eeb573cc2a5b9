/*
 * Config and key are written as flat JSON objects by encode, and the helper's state is read back
 * by NotesDaemonState.decode, so the key names here must match what the helper reads and writes.
 */
package com.ralrazo.linked

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// The messages between the app and the notes-sync helper, as JSON.

/** The helper's config: the vault it opens and the notes folder it keeps in step. */
class NotesDaemonConfig(val vaultPath: String, val notesFolder: String?, val verbose: Boolean) {
    fun encode(): String = buildJsonObject {
        put("vault", vaultPath)
        // A null notesFolder is written as JSON null rather than left out.
        put("notesFolder", notesFolder)
        put("verbose", verbose)
    }.toString()
}

/** The vault's root key as handed to the helper, and whether it keeps it in the login keychain. */
class NotesDaemonKey private constructor(private val key: String, private val keepInKeychain: Boolean) {
    fun encode(): String = buildJsonObject {
        put("key", key)
        put("keepInKeychain", keepInKeychain)
    }.toString()

    companion object {
        // The only way to build a key message: the bytes go out as standard Base64 with padding,
        // and the object holds that text, not the array.
        fun of(key: ByteArray, keepInKeychain: Boolean) =
            NotesDaemonKey(Base64.getEncoder().encodeToString(key), keepInKeychain)
    }
}

/** The helper's own account of its state. */
class NotesDaemonState(
    val appSyncing: Boolean,
    val hasKey: Boolean,
    val lastOutcome: String?,
    val keptInKeychain: Boolean,
) {
    companion object {
        fun decode(json: String): NotesDaemonState {
            // Throws when the text is not a JSON object.
            val o: JsonObject = Json.parseToJsonElement(json).jsonObject
            // appSyncing, hasKey and keptInKeychain must be present booleans or decoding throws;
            // lastOutcome may be missing or null, and either reads as null.
            return NotesDaemonState(
                appSyncing = o.getValue("appSyncing").jsonPrimitive.boolean,
                hasKey = o.getValue("hasKey").jsonPrimitive.boolean,
                lastOutcome = o["lastOutcome"]?.jsonPrimitive?.contentOrNull,
                keptInKeychain = o.getValue("keptInKeychain").jsonPrimitive.boolean,
            )
        }
    }
}

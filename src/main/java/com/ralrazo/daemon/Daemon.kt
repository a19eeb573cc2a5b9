/*
 * Sets up a background helper on macOS and talks to it. DaemonPaths derives the helper's state
 * directory and socket path. LaunchAgent writes a launchd agent that starts the program with those
 * paths, then loads it for the current user. DaemonControlClient sends one-line commands through
 * UnixSocketExchange, which opens a new connection for every request. The agent must be installed
 * and the helper listening before commands succeed; until then the socket cannot be opened.
 */
package com.ralrazo.daemon

import java.io.File
import java.io.IOException
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Where a helper keeps its state, and the socket it is commanded through. */
class DaemonPaths(val stateDirectory: String, val socketPath: String) {
    companion object {
        /** The state under [dataDir], the socket under [tmpDir], both named by the helper's [id]. */
        fun forDaemon(dataDir: String, tmpDir: String, id: String) =
            DaemonPaths(File(dataDir, id).path, File(tmpDir, "$id.sock").path)
    }
}

/** The launch agent that starts the helper [id] at login, through launchd. */
class LaunchAgent(private val id: String) {
    private val plist get() = File(System.getProperty("user.home"), "Library/LaunchAgents/$id.plist")
    private val domain get() = "gui/${com.sun.security.auth.module.UnixSystem().uid}"

    /** Writes the agent that runs [program] with [paths] and any [arguments], and (re)loads it. */
    fun install(program: String, paths: DaemonPaths, arguments: List<String>?) {
        // The helper always gets its state and socket flags first, then the extra arguments in
        // their order; a null list adds nothing.
        val args = listOf(program, "--state", paths.stateDirectory, "--socket", paths.socketPath) + arguments.orEmpty()
        plist.parentFile.mkdirs()
        plist.writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            <plist version="1.0"><dict>
              <key>Label</key><string>${xml(id)}</string>
              <key>ProgramArguments</key><array>${args.joinToString("") { "<string>${xml(it)}</string>" }}</array>
              <key>RunAtLoad</key><true/>
              <key>KeepAlive</key><true/>
            </dict></plist>
            """.trimIndent() + "\n",
        )
        // Unloads any copy that is already loaded, so that bootstrap loads the freshly written
        // file. Its exit code is ignored, since nothing may be loaded yet; only a failing
        // bootstrap throws, as an IllegalStateException.
        launchctl("bootout", "$domain/$id")
        check(launchctl("bootstrap", domain, plist.path) == 0) { "launchctl could not load $id" }
    }

    /** Unloads the agent and removes it. */
    fun uninstall() {
        launchctl("bootout", "$domain/$id")
        plist.delete()
    }

    /**
     * Output and errors share one stream, which is read to its end before waiting so the child
     * can't stall on a full pipe; the result is launchctl's exit code.
     */
    private fun launchctl(vararg args: String): Int =
        ProcessBuilder("launchctl", *args).redirectErrorStream(true).start().run {
            inputStream.readBytes()
            waitFor()
        }

    /**
     * Escapes the characters that would break element text; & goes first, so the entities added
     * after it aren't escaped twice.
     */
    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}

/** One request and its reply over the Unix domain socket at [socketPath]. */
class UnixSocketExchange(private val socketPath: String) {
    fun exchange(request: String): String =
        SocketChannel.open(UnixDomainSocketAddress.of(socketPath)).use { channel ->
            channel.write(ByteBuffer.wrap("$request\n".toByteArray()))
            // Closing the write side tells the helper the request is complete; the reply is then
            // read until the helper closes, decoded as UTF-8 and trimmed of its line end.
            channel.shutdownOutput()
            Channels.newInputStream(channel).readBytes().decodeToString().trim()
        }
}

/** A helper's job, and whether it runs now. */
class DaemonJob(val name: String, val running: Boolean)

class DaemonStatus(val jobs: List<DaemonJob>)

/**
 * Commands a helper: a request is the command's name and its payload on one line, the reply
 * `ok` and its answer, or `error` and what went wrong.
 */
class DaemonControlClient(private val exchange: UnixSocketExchange) {

    /** The helper's answer, null when it has none; throws when it can't be reached or refuses. */
    fun command(name: String, payload: String? = null): String? {
        val reply = exchange.exchange(if (payload == null) name else "$name $payload")
        // Only a bare "ok", or "ok " followed by an answer, succeeds. Replies such as "okay" or
        // "error busy" throw an IOException that carries the command name and the reply. The reply
        // "ok {x}" returns "{x}", and a bare "ok" returns null.
        if (reply != "ok" && !reply.startsWith("ok ")) throw IOException("$name: $reply")
        return reply.removePrefix("ok").trim().ifEmpty { null }
    }

    /** The helper's jobs, or null when it can't be reached. */
    fun statusOrNull(): DaemonStatus? = runCatching {
        // Expects a JSON object whose "jobs" array holds objects with a string "name" and a
        // boolean "running". Any failure yields null instead of a throw: an unreachable socket, an
        // empty answer hitting !!, a missing key or a wrong type.
        val jobs = Json.parseToJsonElement(command("status")!!).jsonObject.getValue("jobs").jsonArray
        DaemonStatus(jobs.map {
            val job = it.jsonObject
            DaemonJob(job.getValue("name").jsonPrimitive.content, job.getValue("running").jsonPrimitive.boolean)
        })
    }.getOrNull()
}

/*
 * Prints lines to standard error as a level letter, a tag and a message; a warning's throwable is
 * appended in brackets.
 */
package com.ralrazo.logger

/** Writes the app's log lines to standard error. */
object Logger {
    fun warning(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("W/$tag: $message" + (throwable?.let { " ($it)" } ?: ""))
    }

    fun debug(tag: String, message: String) {
        System.err.println("D/$tag: $message")
    }
}

object LogTags {
    const val NOTES = "notes"
}

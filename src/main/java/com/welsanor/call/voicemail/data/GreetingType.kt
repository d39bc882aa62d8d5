/*
 * Pairs each voicemail greeting kind with the string resource shown for it and the short name used
 * by the server and the local file, and maps a server name back to its kind.
 */
package com.welsanor.call.voicemail.data

import androidx.annotation.StringRes
import com.welsanor.call.R

/**
 * The greetings a mailbox can hold, in the order the greetings list shows them. value is the
 * name shown to the user; fileName names the greeting to the server (type parameter, upload part)
 * and the local copy ("busy.m4a").
 */
enum class GreetingType(@StringRes val value: Int, val fileName: String) {
    UNAVAILABLE(R.string.greeting_unavailable, "unavail"),
    BUSY(R.string.greeting_busy, "busy"),
    /**
     * Server names differ from the constant names, so lookups use fileName; a null name matches
     * nothing and gives null.
     */
    NAME(R.string.greeting_name, "greet"),
    TEMPORARY(R.string.greeting_temporary, "temp");

    companion object {
        /**
         * The type whose fileName is the given server name, or null for a name no type has.
         */
        @JvmStatic
        fun fromFileName(name: String?): GreetingType? = values().firstOrNull { it.fileName == name }
    }
}

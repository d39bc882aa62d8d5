/*
 * Holds the two input rules as shared values, usable on their own or through the single validator
 * instance.
 */
package com.welsanor.virtualmeeting.util

import android.util.Patterns

/**
 * Checks attendee input: an e-mail address, and a phone number of digits with the usual
 * separators (an optional leading "+").
 */
class Validator private constructor() {

    fun interface Rule {
        fun isValid(value: String?): Boolean
    }

    fun isValidEmail(value: String?): Boolean = EMAIL.isValid(value)

    fun isValidPhone(value: String?): Boolean = PHONE.isValid(value)

    companion object {
        @JvmField
        val EMAIL = Rule { !it.isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(it.trim()).matches() }

        @JvmField
        val PHONE = Rule { !it.isNullOrBlank() && Regex("""\+?[0-9][0-9 ()\-.*#]*""").matches(it.trim()) }

        @JvmField
        val validator = Validator()
    }
}

/*
 * Defines the callback through which a picker tab hands the chosen contact and its numbers up to
 * the screen that hosts it.
 */
package com.welsanor.contacts.picker

/**
 * What the contact picker's tabs tell the screen that hosts them.
 */
interface ContactPickerContract {

    /**
     * A contact was picked: its name and its numbers, each with its label ("Mobile", "Office"…).
     * allowsMultiplePhones is true when the user is to choose among the numbers.
     */
    interface ContactSelectionListener {
        fun onContactSelected(displayName: String, numbers: Map<String, String>, allowsMultiplePhones: Boolean)
    }
}

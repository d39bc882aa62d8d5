/*
 * Names the contact fields a search may match, each tied to its column name, and the set searched
 * when none is chosen.
 */
package com.welsanor.contacts.refactor.data

/**
 * What a contact search can look in.
 */
object ContactFilters {

    /**
     * A searchable field and its column in the contacts table.
     */
    enum class Column(val columnName: String) {
        /**
         * Each columnName repeats its constant's name and must equal a column of the contacts
         * table as ContactDao_Impl writes it.
         */
        firstName("firstName"),
        lastName("lastName"),
        firstNamePronunciation("firstNamePronunciation"),
        lastNamePronunciation("lastNamePronunciation"),
        otherName("otherName"),
        nameTitle("nameTitle"),
        company("company"),
        department("department"),
        jobTitle("jobTitle"),
        email("email"),
        location("location"),
        phoneNumber("phoneNumber"),
        mobileNumber("mobileNumber"),
        otherNumber("otherNumber"),
        smsNumber("smsNumber"),
        extension("extension")
    }

    /** The fields a search without filters looks in: names and numbers. */
    @JvmStatic
    val defaultColumns: List<Column> = listOf(Column.firstName, Column.lastName, Column.otherName,
        Column.phoneNumber, Column.mobileNumber, Column.otherNumber, Column.smsNumber,
        Column.extension)
}

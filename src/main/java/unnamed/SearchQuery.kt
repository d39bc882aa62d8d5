/*
 * Holds one immutable contact search and exposes it under two sets of names, the properties and
 * the SearchQuery alias, so callers using either wording share one type.
 */
package unnamed

import com.welsanor.contacts.refactor.data.ContactFilters

/**
 * A contact search: the text typed, the fields to look in (none: names and numbers) and the
 * department to search under (-1: all).
 */
class ContactSearch @JvmOverloads constructor(
    val searchKey: String = "",
    val filters: List<ContactFilters.Column> = emptyList(),
    val selectedDepartment: Int = -1
) {
    /** The search text, as the list screens call it. */
    val text: String get() = searchKey

    /** The fields searched, as the list screens call them. */
    val columns: List<ContactFilters.Column> get() = filters

    /**
     * Printed for logs; the department shows -1 when every department is searched.
     */
    override fun toString(): String =
        "ContactSearch(searchKey=$searchKey, filters=$filters, department=$selectedDepartment)"
}

/**
 * The contact search under the name the list screens use.
 */
typealias SearchQuery = ContactSearch

/*
 * Builds the SQL for listing and searching contacts, each as a SimpleSQLiteQuery whose
 * placeholders are bound in the order they appear in the text. search and filtered collect
 * conditions and arguments side by side. likeAny adds one OR-group of LIKE tests with one argument
 * per column, and where joins the conditions with AND. Every result is ordered by sortKey, then
 * sortName.
 */
package com.welsanor.contacts.refactor.data.source.local

import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.welsanor.contacts.refactor.data.ContactFilters
import unnamed.ContactSearch

/**
 * The list and search queries of the contacts table. Typed text is always a bound argument,
 * matched anywhere in the field with LIKE (its % and _ taken literally).
 */
object ContactQueries {
    private const val ORDER = " ORDER BY sortKey, sortName"
    private val nameColumns = listOf("firstName", "lastName", "nickname", "imUser")

    @JvmStatic
    fun all(): SupportSQLiteQuery = SimpleSQLiteQuery("SELECT * FROM contacts$ORDER")

    @JvmStatic
    fun favorites(): SupportSQLiteQuery =
        SimpleSQLiteQuery("SELECT * FROM contacts WHERE isFavorite = 1$ORDER")

    /**
     * Contacts matching the search text in the searched fields, under the selected department
     * and the departments below it. [groups], when given, is that department tree already
     * expanded; otherwise it is expanded from the contact_groups table.
     */
    @JvmStatic
    @JvmOverloads
    fun search(search: ContactSearch, groups: List<Int>? = null): SupportSQLiteQuery {
        val conditions = ArrayList<String>()
        val args = ArrayList<Any>()
        var with = ""
        // Blank text adds no LIKE test at all, and with no department as well the query has no
        // WHERE and returns every contact.
        if (search.searchKey.isNotBlank()) {
            val columns = search.filters.ifEmpty { ContactFilters.defaultColumns }.map { it.columnName }
            conditions.add(likeAny(columns, search.searchKey, args))
        }
        if (!groups.isNullOrEmpty()) {
            // There is one placeholder per id: groups [3, 7] gives "groupId IN (?,?)", with 3 and
            // 7 appended after any LIKE arguments. When groups is given, selectedDepartment is
            // ignored.
            conditions.add("groupId IN (" + groups.joinToString(",") { "?" } + ")")
            args.addAll(groups)
        } else if (search.selectedDepartment != -1) {
            // UNION drops rows already produced, so a loop in the parentId links ends the
            // recursion and does not repeat forever.
            with = "WITH RECURSIVE department(id) AS (SELECT ? UNION SELECT g.id FROM contact_groups g " +
                    "JOIN department d ON g.parentId = d.id) "
            // It is inserted at the front because the WITH clause, and its placeholder, comes
            // before every LIKE placeholder in the final text.
            args.add(0, search.selectedDepartment)
            conditions.add("groupId IN (SELECT id FROM department)")
        }
        return SimpleSQLiteQuery(with + "SELECT * FROM contacts" + where(conditions) + ORDER,
            args.toTypedArray())
    }

    /** Contacts with an IM user, matching the text by name or user. */
    @JvmStatic
    fun imUsers(searchKey: String): SupportSQLiteQuery =
        filtered("imUser <> ''", nameColumns, searchKey)

    /** Contacts that can be written to, by IM or by SMS, matching the text. */
    @JvmStatic
    fun imAndSmsUsers(searchKey: String): SupportSQLiteQuery =
        filtered("(imUser <> '' OR smsNumber <> '')", nameColumns + "smsNumber", searchKey)

    /** Favourite contacts with an IM user, matching the text. */
    @JvmStatic
    fun favoriteImUsers(searchKey: String): SupportSQLiteQuery =
        filtered("isFavorite = 1 AND imUser <> ''", nameColumns, searchKey)

    private fun filtered(condition: String, columns: List<String>, searchKey: String): SupportSQLiteQuery {
        val conditions = arrayListOf(condition)
        val args = ArrayList<Any>()
        if (searchKey.isNotBlank()) conditions.add(likeAny(columns, searchKey, args))
        return SimpleSQLiteQuery("SELECT * FROM contacts" + where(conditions) + ORDER, args.toTypedArray())
    }

    private fun likeAny(columns: List<String>, text: String, args: MutableList<Any>): String {
        // escapeLike doubles backslashes before escaping % and _, so its own added backslashes are
        // not doubled again. For " 5%_a " and the columns firstName and lastName, this gives
        // "(firstName LIKE ? ESCAPE '\' OR lastName LIKE ? ESCAPE '\')" with "%5\%\_a%" bound
        // twice. In that pattern, % and _ match only themselves.
        val pattern = "%" + escapeLike(text.trim()) + "%"
        columns.forEach { _ -> args.add(pattern) }
        return columns.joinToString(" OR ", "(", ")") { "$it LIKE ? ESCAPE '\\'" }
    }

    private fun where(conditions: List<String>): String =
        if (conditions.isEmpty()) "" else " WHERE " + conditions.joinToString(" AND ")

    /** The text with LIKE's wildcards and the escape sign itself escaped. */
    @JvmStatic
    fun escapeLike(text: String): String =
        text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
}

/*
 * Searches local contacts by key and filters, first widening a selected department into all of its
 * descendant groups so the query also matches members of sub-departments.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger
import unnamed.ContactSearch
import java.util.LinkedList

internal suspend fun ContactsLocalDataSource.searchContacts(search: ContactSearch): Result<List<Contact>> {
    Logger.log("searchContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size}, selectedDepartment = ${search.selectedDepartment})")

    // Get all the department hierarchy if the department id is != -1
    val groups = mutableListOf<Int>()
    if (search.selectedDepartment != -1) {
        val queue = LinkedList<Int>()
        queue.add(search.selectedDepartment)
        // This is a breadth-first walk: department 5 with children 7 and 9, where 7 has child 12,
        // gives groups [5, 7, 9, 12].
        while (!queue.isEmpty()) {
            val groupId = queue.poll()!!
            groups.add(groupId)
            val children = contactGroupDao.getChildren(groupId)
            children.forEach {
                queue.add(it.id)
            }
        }
    }
    // When no department is selected, groups stays empty.
    val result = Result.success(localContactDao.query(ContactQueries.search(search, groups)))
    Logger.log("Result = ${result.data?.size}")
    return result
}

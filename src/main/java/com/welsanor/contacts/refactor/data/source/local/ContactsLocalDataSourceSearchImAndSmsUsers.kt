/*
 * Looks up local contacts that match the search key through the DAO's IM-and-SMS query, logging
 * the key and the match count.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.searchImAndSmsUsers(searchKey: String): List<Contact> {
    Logger.log("searchImAndSmsUsers(searchKey = $searchKey)")

    val result = localContactDao.searchImAndSmsUsers(searchKey)
    Logger.log("Result = ${result.size}")
    return result
}

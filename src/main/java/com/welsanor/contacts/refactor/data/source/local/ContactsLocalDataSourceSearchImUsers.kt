package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

/**
 * Same shape as searchImAndSmsUsers, but built from the IM-user query instead.
 */
internal suspend fun ContactsLocalDataSource.searchImUsers(searchKey: String): List<Contact> {
    Logger.log("searchImUsers(searchKey = $searchKey)")

    val result = localContactDao.searchImUsers(searchKey)
    Logger.log("Result = ${result.size}")
    return result
}

package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

suspend fun ContactsLocalDataSource.getFavoriteImListTsgh(searchKey: String): List<Contact> {
    Logger.debug("getFavoriteImListTsgh($searchKey)")
    // The key reaches the DAO query as a bound argument. Only the count is logged.
    val contacts = localContactDao.getFavoriteImList(searchKey)
    Logger.debug("Result = ${contacts.size}")
    return contacts
}

package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

suspend fun ContactsLocalDataSource.getFavoriteImListTsgh(searchKey: String): List<Contact> {
    Logger.debug("getFavoriteImListTsgh($searchKey)")
    // The raw key goes through safeSearchKey before it reaches the DAO query. Only the count is
    // logged.
    val search = safeSearchKey(searchKey)
    val contacts = localContactDao.queryContacts(search)
    Logger.debug("Result = ${contacts.size}")
    return contacts
}

/*
 * Returns the local DAO's IM-user search as a plain list, not wrapped in Result.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getImUsers(): List<Contact> {
    Logger.debug("getImUsers()")
    return localContactDao.searchImUsers("")
}

/*
 * Finds a contact by its IM user; when the DAO returns null, an empty Contact() is returned
 * instead.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getContactByImUser(imUser: String): Contact {
    Logger.log("getContactByImUser($imUser)")
    return localContactDao.getByImUser(imUser) ?: Contact()
}

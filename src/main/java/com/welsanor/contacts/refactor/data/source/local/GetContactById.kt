/*
 * Looks up a contact by id but falls back to a new Contact() when the DAO returns null, so callers
 * never receive null.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getContactById(id: String): Contact {
    Logger.log("getContactById($id)")
    return localContactDao.getById(id) ?: Contact()
}

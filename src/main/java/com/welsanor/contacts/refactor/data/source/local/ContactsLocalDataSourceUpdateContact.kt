/*
 * Prepares a contact with context and updates it in the local store, returning success(true)
 * whenever the DAO call returns without throwing.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.updateContact(contact: Contact): Result<Boolean> {
    Logger.log("updateContact(contact = ${contact.getDisplayName(application)})")
    contact.prepare(context)
    localContactDao.update(contact)
    val result = Result.success(true)
    Logger.log("${contact.getDisplayName(application)} successfully updated")
    return result
}

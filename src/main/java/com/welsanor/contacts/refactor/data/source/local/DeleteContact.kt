/*
 * Deletes one contact through localContactDao and always reports Result.success(true); no failure
 * Result is built here, so an exception from the DAO reaches the caller instead.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.deleteContact(contact: Contact): Result<Boolean> {
    Logger.log("deleteContact(contact = ${contact.getDisplayName(application)})")
    localContactDao.delete(contact)
    return Result.success(true).also {
        Logger.log("${contact.getDisplayName(application)} successfully deleted")
    }
}

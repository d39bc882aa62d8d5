/*
 * Prepares one contact, inserts it through the local DAO and returns the same object in Success.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.saveContact(contact: Contact): Result<Contact> {
    Logger.debug("saveContact(contact = ${contact.getDisplayName(getApplication())})")
    // Runs before insert, so the DAO receives the prepared contact.
    contact.prepare(context)
    localContactDao.insert(contact)
    val result = Result.Success(contact)
    Logger.debug("${contact.getDisplayName(getApplication())} successfully added")
    return result
}

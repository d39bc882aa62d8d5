/*
 * Saves contacts into the local contact table via saveAndFetch and returns that whole table, not
 * just the inputs.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.saveContactsAndFetch(contacts: List<Contact>): Result<List<Contact>> {
    Logger.debug("saveContactsAndFetch(contacts = ${contacts.size})")
    return saveAndFetch(localContactDao, contacts)
}

package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger

/**
 * Passes the list to saveAndFetch with corporateContactDao; only the count is logged.
 */
internal suspend fun ContactsLocalDataSource.saveCorporateContactsAndFetch(contacts: List<Contact>): Result<List<Contact>> {
    Logger.log("saveCorporateContactsAndFetch(contacts = ${contacts.size})")
    return saveAndFetch(corporateContactDao, contacts)
}

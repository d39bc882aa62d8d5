package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact
import unnamed.Logger

suspend fun ContactsLocalDataSource.saveAndFetch(contactsDao: ContactDao, contacts: List<Contact>): Result<List<Contact>> {
    Logger.debug("saveAndFetch(contacts = ${contacts.size})")
    // Every contact is prepared before the write reaches the DAO.
    contacts.forEach { it.prepareForSave(context) }
    // The fetch uses getUchatContactsQuery, not the list passed in.
    val result = Result.Success(contactsDao.saveAndFetch(getUchatContactsQuery(), contacts))
    Logger.debug("Result = ${result.succ()?.size}")
    return result
}

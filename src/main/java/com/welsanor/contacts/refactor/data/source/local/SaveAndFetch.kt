package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact
import unnamed.Logger

suspend fun ContactsLocalDataSource.saveAndFetch(contactsDao: ContactDao, contacts: List<Contact>): Result<List<Contact>> {
    Logger.debug("saveAndFetch(contacts = ${contacts.size})")
    // Every contact is prepared before the write reaches the DAO.
    contacts.forEach { it.prepare(context) }
    // The fetch reads the whole table, not the list passed in.
    val result = Result.Success(contactsDao.run { insertAll(contacts); getAll() })
    Logger.debug("Result = ${result.succ()?.size}")
    return result
}

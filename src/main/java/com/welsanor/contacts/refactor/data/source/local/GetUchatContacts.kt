package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact
import unnamed.Logger

suspend fun ContactsLocalDataSource.getUchatContacts(): Result<List<Contact>> {
    Logger.debug("getUchatContacts()")
    // Reads the whole table, as saveAndFetch does, so both return the same set. This function always
    // returns Success.
    val contacts = localContactDao.getAll()
    val result = Result.Success(contacts)
    Logger.debug("Result = ${result.succ()?.size}")
    return result
}

package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger

suspend fun ContactsLocalDataSource.updateFavoriteListCoroutine(contact: Contact, newFavoriteList: List<Contact>): Result<Boolean> {
    Logger.debug("updateFavoriteList(contact = ${contact.getDisplayName(application)}, favorites = ${newFavoriteList.size})")
    // The contact is prepared before the DAO write, so the stored row includes whatever
    // prepare changes.
    contact.prepare(context)
    localContactDao.update(contact)
    // This is always success(true) once update returns.
    val result = Result.success(true)
    Logger.debug("${contact.getDisplayName(application)} successfully updated")
    return result
}

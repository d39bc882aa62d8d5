/*
 * Looks up one corporate contact by id in its DAO and wraps the answer in Success.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getCorporateContact(id: String): Result<Contact?> {
    Logger.debug("getCorporateContact(id = $id)")
    // A missing row still yields Success holding null; there is no Fail path.
    val contact = corporateContactDao.getById(id)
    val result = Result.Success(contact)
    Logger.debug("Result = ${result.succ()?.getDisplayName(getApplication())}")
    return result
}

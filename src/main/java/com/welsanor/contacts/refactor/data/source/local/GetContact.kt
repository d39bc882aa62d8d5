/*
 * Looks up a contact by id and wraps the answer in Result.success even when it is absent, so a
 * missing contact shows up as null data rather than as a failure.
 */
package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getContact(id: String): Result<Contact?> {
    Logger.log("getContact(id = $id)")
    return Result.success(localContactDao.getById(id)).also { Logger.log("Result = ${it.data?.getDisplayName(application)}") }
}

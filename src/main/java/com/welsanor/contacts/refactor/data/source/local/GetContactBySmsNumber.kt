/*
 * Passes both number and numberWithCode to a single DAO query and returns a default Contact() when
 * that query finds nothing, so the caller never gets null.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getContactBySmsNumber(number: String,
                                                                   numberWithCode: String): Contact {
    Logger.log("getContactBySmsNumber($number, $numberWithCode)")
    return localContactDao.getBySmsNumber(number, numberWithCode) ?: Contact()

}

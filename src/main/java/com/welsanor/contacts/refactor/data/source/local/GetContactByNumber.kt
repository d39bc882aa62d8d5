/*
 * Finds a contact by number, substituting a default Contact() whenever the DAO returns null, so
 * the result is never null.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.getContactByNumber(number: String): Contact {
    Logger.log("getContactByNumber($number)")
    return localContactDao.getByNumber(number) ?: Contact()
}

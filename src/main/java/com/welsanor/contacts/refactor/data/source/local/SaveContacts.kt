/*
 * Prepares each contact, then inserts the whole list in one DAO call, returning nothing.
 */
package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.saveContacts(contacts: List<Contact>) {
    Logger.debug("saveContacts(contacts = ${contacts.size})")
    contacts.forEach { it.prepare(context) }
    // An empty list still calls the DAO.
    localContactDao.insertAll(contacts)
    // The count logged is the input size, not the number of rows written.
    Logger.debug("Contacts(${contacts.size}) successfully added")
}

package com.welsanor.contacts.refactor.data.source.local

import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.saveContacts(contacts: List<Contact>) {
    Logger.debug("saveContacts(contacts = ${contacts.size})")
    contacts.forEach { it.prepareForSave(context) }
    // The spread turns the list into the DAO's vararg parameter. An empty list still calls the
    // DAO, with no arguments.
    localContactDao.insertContacts(*contacts.toTypedArray())
    Logger.debug("Contacts(${contacts.size}) successfully added")
}

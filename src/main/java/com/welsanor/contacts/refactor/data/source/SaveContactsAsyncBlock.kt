package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact2

/**
 * Always passes true as saveContact's second argument, whatever the caller wants.
 */
suspend fun saveContactsAsyncBlock(repository: ContactsRepository, contact: Contact2): Result<Contact2> =
    repository.saveContact(contact, true)

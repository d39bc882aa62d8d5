package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.Contact2

/**
 * The default save step of getContacts: the list goes through saveContactsAndFetch.
 */
suspend fun getContactsSaveBlock(repository: ContactsRepository, list: List<Contact2>): Result<List<Contact2>> =
    repository.saveContactsAndFetch(list)

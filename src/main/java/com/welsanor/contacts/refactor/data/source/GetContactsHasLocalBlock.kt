package com.welsanor.contacts.refactor.data.source

/**
 * Returns hasLocalContacts directly, with no caching or fallback added.
 */
suspend fun getContactsHasLocalBlock(repository: ContactsRepository): Boolean =
    repository.hasLocalContacts()

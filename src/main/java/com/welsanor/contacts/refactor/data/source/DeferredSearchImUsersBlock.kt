package com.welsanor.contacts.refactor.data.source

import unnamed.Contact2

/**
 * Uses searchImUsers; searchKey is passed on unchanged, even when empty.
 */
suspend fun deferredSearchImUsersBlock(
    repository: ContactsRepository,
    searchKey: String
): List<Contact2> = repository.searchImUsers(searchKey)

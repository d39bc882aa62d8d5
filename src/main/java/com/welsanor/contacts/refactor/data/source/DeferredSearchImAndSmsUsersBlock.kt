package com.welsanor.contacts.refactor.data.source

import unnamed.Contact2

/**
 * Uses searchImAndSmsUsers, unlike the IM-only search, which uses searchImUsers.
 */
suspend fun deferredSearchImAndSmsUsersBlock(
    repository: ContactsRepository,
    searchKey: String
): List<Contact2> = repository.searchImAndSmsUsers(searchKey)

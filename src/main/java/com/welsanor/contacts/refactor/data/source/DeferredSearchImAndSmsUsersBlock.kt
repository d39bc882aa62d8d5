package com.welsanor.contacts.refactor.data.source

import unnamed.Contact2

/**
 * Uses searchImAndSmsUsers2, unlike the IM-only search, which uses searchImUsers2.
 */
suspend fun deferredSearchImAndSmsUsersBlock(
    repository: ContactsRepository,
    searchKey: String
): List<Contact2> = repository.searchImAndSmsUsers2(searchKey)

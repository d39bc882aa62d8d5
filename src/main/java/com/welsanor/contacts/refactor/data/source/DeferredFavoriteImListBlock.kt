package com.welsanor.contacts.refactor.data.source

import unnamed.Contact2

/**
 * searchKey goes straight to getFavoriteImList, with no filtering added here.
 */
suspend fun deferredFavoriteImListBlock(
    repository: ContactsRepository,
    searchKey: String
): List<Contact2> = repository.getFavoriteImList(searchKey)

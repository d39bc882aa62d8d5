package com.welsanor.contacts.refactor.data.source

import unnamed.Contact2

/**
 * searchKey goes straight to getFavoriteImListTsgh, with no filtering added here.
 */
suspend fun deferredFavoriteImListBlock(
    repository: ContactsRepository,
    searchKey: String
): List<Contact2> = repository.getFavoriteImListTsgh(searchKey)

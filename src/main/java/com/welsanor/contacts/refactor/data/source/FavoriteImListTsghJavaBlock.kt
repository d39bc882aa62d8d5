/*
 * Suspends until the repository's deferred favorite IM list completes, then returns that list.
 */
package com.welsanor.contacts.refactor.data.source

import unnamed.Contact2

suspend fun favoriteImListTsghJavaBlock(repository: ContactsRepository, searchKey: String): List<Contact2> =
    repository.deferredFavoriteImList(searchKey).await()

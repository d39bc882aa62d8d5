/*
 * Fetches the numbers of one native contact by passing its id straight to the repository.
 */
package com.welsanor.contacts.refactor.data.source

import com.welsanor.frsiplibrary.network.retro.Result

suspend fun deferredGetNumbersOfNativeContactBlock(
    repository: ContactsRepository,
    id: String
): Result<Map<String, String>> = repository.getNumbersOfNativeContact(id)

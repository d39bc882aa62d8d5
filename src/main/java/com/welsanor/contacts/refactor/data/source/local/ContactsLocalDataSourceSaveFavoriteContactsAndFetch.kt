package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger

internal suspend fun ContactsLocalDataSource.saveFavoriteContactsAndFetch(contacts: List<Contact>, favorites: List<Contact>): Result<List<Contact>> {
    Logger.log("saveFavoriteContactsAndFetch(contacts = ${contacts.size}, favorites = ${favorites.size})")

    // Every contact is prepared with context before saving; saveAndFetch prepares the favorites
    // too.
    contacts.forEach { it.prepare(context) }
    val result = saveAndFetch(localContactDao, contacts + favorites)
    Logger.log("Result = ${result.data?.size}")
    return result
}

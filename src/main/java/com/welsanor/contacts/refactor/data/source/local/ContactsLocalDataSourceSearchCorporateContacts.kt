package com.welsanor.contacts.refactor.data.source.local

import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.Logger
import unnamed.ContactSearch

internal suspend fun ContactsLocalDataSource.searchCorporateContacts(search: ContactSearch): Result<List<Contact>> {
    Logger.log("searchCorporateContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size})")

    // No department hierarchy is expanded here; the whole criteria goes straight to
    // ContactQueries.search.
    val result = Result.success(corporateContactDao.query(ContactQueries.search(search)))
    Logger.log("Result = ${result.data?.size}")
    return result
}

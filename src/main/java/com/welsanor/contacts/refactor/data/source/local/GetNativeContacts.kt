/*
 * Queries the device's native contacts through NativeContactsUtil and turns a null cursor into a
 * Fail holding ContactsFetchException.
 */
package com.welsanor.contacts.refactor.data.source.local

import android.database.Cursor

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.ContactSearch
import unnamed.ContactsFetchException
import unnamed.Logger
import unnamed.NativeContactsUtil

internal suspend fun ContactsLocalDataSource.getNativeContacts(search: ContactSearch): Result<Cursor> {
    // Only the filter count is logged, not the filters.
    Logger.debug("getNativeContacts(searchKey = ${search.searchKey}, filters = ${search.filters.size})")
    val cursor = NativeContactsUtil.getContactsCursor(context, search)
    return if (cursor != null) {
        Result.Success(cursor)
    } else {
        // The detailed message, including the search, goes only to the log; the caller gets a
        // generic one.
        val failMessage = "getNativeContacts($search) failed. Cursor is null. Contacts permission maybe missing."
        Logger.error(failMessage)
        Result.Fail(ContactsFetchException("Failed to fetch native contacts."))
    }
}

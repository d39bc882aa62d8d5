/*
 * Runs a native contact search by handing the ContactSearch to getNativeContacts and returning its
 * Cursor Result unchanged.
 */
package com.welsanor.contacts.refactor.data.source

import android.database.Cursor

import com.welsanor.frsiplibrary.network.retro.Result

import unnamed.ContactSearch

suspend fun deferredSearchNativeContactsBlock(
    repository: ContactsRepository,
    search: ContactSearch
): Result<Cursor> = repository.getNativeContacts(search)

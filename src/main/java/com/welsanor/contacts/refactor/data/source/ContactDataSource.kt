/*
 * Gives every contact source one set of calls, so callers can use the server, the device databases
 * or the repository alike. Reads and writes are suspend calls that return a Result, avatars are
 * loaded straight into a view, and three lookups have a default that answers with an error.
 */
package com.welsanor.contacts.refactor.data.source

import android.database.Cursor
import android.widget.ImageView
import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.ApiError
import unnamed.AvatarLoadCallback
import unnamed.Contact
import unnamed.ContactGroup
import unnamed.ContactSearch

/**
 * What a source of contacts offers: the server (remote), the contacts databases of the device
 * (local) and the repository that joins them. A source answers what it does not serve with an
 * error result, an empty answer or nothing. What only the databases offer is in
 * ContactsLocalSource.
 */
interface ContactDataSource {

    suspend fun getContacts(forceFetch: Boolean = false): Result<List<Contact>>

    suspend fun getContact(id: String, forceFetch: Boolean = false): Result<Contact?>

    suspend fun saveContact(contact: Contact, updateRemote: Boolean = true): Result<Contact>

    suspend fun updateContact(contact: Contact, updateRemote: Boolean = true): Result<Boolean>

    suspend fun deleteContact(contact: Contact, updateRemote: Boolean = true): Result<Boolean>

    /**
     * Marks [contact] favourite or not (its isFavorite) and stores [contacts] as the favourite
     * list where the source keeps one.
     */
    suspend fun updateFavoriteList(contact: Contact = Contact(), contacts: List<Contact> = emptyList()): Result<Boolean>

    suspend fun getFavoriteContactsTsgh(forceFetch: Boolean = false): Result<List<Contact>>

    suspend fun getCorporateContacts(forceFetch: Boolean = false): Result<List<Contact>>

    suspend fun searchCorporateContacts(search: ContactSearch = ContactSearch()): Result<List<Contact>>

    /**
     * Unlike the other reads, groups come as a plain list, with no Result to carry an error.
     */
    suspend fun getContactGroups(forceFetch: Boolean = false): List<ContactGroup>

    /** The device's own contacts (Android's contacts provider) matching the search. */
    suspend fun getNativeContacts(search: ContactSearch = ContactSearch()): Result<Cursor?>

    /**
     * Every source must implement this; the big avatar below has an empty default.
     */
    fun getSmallAvatar(imageView: ImageView, user: String, isGroup: Boolean, defaultImageRes: Int,
                       callback: AvatarLoadCallback? = null)

    /**
     * A source that does not override this leaves the view and the callback untouched.
     */
    fun loadBigAvatar(imageView: ImageView, user: String, isGroup: Boolean, defaultImageRes: Int,
                      callback: AvatarLoadCallback? = null) {
    }

    /**
     * getExactMatch, getFavoriteList and getUchatContacts return an error Result unless a source
     * overrides them.
     */
    suspend fun getExactMatch(id: String): Result<Contact> = notServed("getExactMatch")

    suspend fun getFavoriteList(): Result<List<Contact>> = notServed("getFavoriteList")

    suspend fun getUchatContacts(forceFetch: Boolean = false): Result<List<Contact>> = notServed("getUchatContacts")

    /**
     * The error names the call and the implementing class, e.g. "getFavoriteList is not served by
     * X" from a class named X.
     */
    private fun <T> notServed(what: String): Result<T> =
        Result.error(ApiError("$what is not served by ${javaClass.simpleName}"))
}

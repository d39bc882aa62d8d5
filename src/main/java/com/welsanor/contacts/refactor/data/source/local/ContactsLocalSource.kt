/*
 * Declares the device-side contact operations: storing lists obtained elsewhere and returning what
 * was stored, checking whether stored lists exist, searches and look-ups, reading a native
 * contact's numbers, and starting calls or chats from an Activity. Suspending members return
 * Result or plain lists.
 */
package com.welsanor.contacts.refactor.data.source.local

import android.app.Activity
import com.welsanor.frsiplibrary.network.retro.Result
import unnamed.Contact
import unnamed.ContactGroup
import unnamed.ContactSearch

/**
 * What the contacts kept on the device offer besides ContactDataSource: the stored lists, the
 * look-ups by number or user, the device's own contacts and the actions started from a contact.
 */
interface ContactsLocalSource {

    suspend fun getNumbersOfNativeContact(id: String): Result<Map<String, String>>

    suspend fun saveContactsAndFetch(contacts: List<Contact>): Result<List<Contact>>

    suspend fun saveFavoriteContactsAndFetch(localFavorites: List<Contact>, tsghFavorites: List<Contact>): Result<List<Contact>>

    suspend fun saveCorporateContactsAndFetch(contacts: List<Contact>): Result<List<Contact>>

    suspend fun hasLocalContacts(): Boolean

    suspend fun hasCorporateContacts(): Boolean

    suspend fun getFavoriteList(): Result<List<Contact>>

    suspend fun searchContacts(searchQuery: ContactSearch): Result<List<Contact>>

    suspend fun searchImUsers(user: String): List<Contact>

    suspend fun searchImAndSmsUsers(user: String): List<Contact>

    suspend fun getFavoriteImList(imUser: String): List<Contact>

    suspend fun getContactGroupById(contactGroupId: Int): ContactGroup?

    suspend fun getCorporateContact(contactId: String): Result<Contact?>

    /**
     * Not suspending: this and the look-ups below block the calling thread until their query ends,
     * and they return a nullable Contact.
     */
    fun getContactById(id: String): Contact?

    fun getContactByNumber(number: String): Contact?

    fun getContactByImUser(imUser: String): Contact?

    /** Matches either the number as given or its form with the country code. */
    fun getContactBySmsNumber(number: String, numberWithCode: String): Contact?

    fun startAudioCall(activity: Activity, number: String, name: String)

    /**
     * Like startAudioCall, this takes the number and display name and needs a live Activity to
     * start from.
     */
    fun startVideoCall(activity: Activity, number: String, name: String)

    fun startConversation(activity: Activity, imUser: String)
}

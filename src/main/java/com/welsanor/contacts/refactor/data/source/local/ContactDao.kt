/*
 * Declares the Room queries on the contacts table: whole-entity writes, lookups by id, number or
 * IM user, and raw queries whose SQL ContactQueries builds. None of them suspends, so each blocks
 * the calling thread; ContactDao_Impl carries them out.
 */
package com.welsanor.contacts.refactor.data.source.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import unnamed.Contact
import unnamed.ContactSearch

/**
 * The contacts table of a contacts database. Lists come in list order (section, then name).
 */
@Dao
abstract class ContactDao {

    /**
     * REPLACE deletes a conflicting row and writes the new one, so inserting a known contact
     * overwrites it; insertAll does the same for each contact.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insert(contact: Contact)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(contacts: List<Contact>)

    /**
     * Update and delete find the row by contactId; a contact not in the table changes nothing.
     */
    @Update
    abstract fun update(contact: Contact)

    @Delete
    abstract fun delete(contact: Contact)

    /**
     * Empties the table in one statement; the removed rows are not returned.
     */
    @Query("DELETE FROM contacts")
    abstract fun deleteAll()

    /**
     * Empty or null sort keys come first, as SQLite orders them before other text.
     */
    @Query("SELECT * FROM contacts ORDER BY sortKey, sortName")
    abstract fun getAll(): List<Contact>

    @Query("SELECT COUNT(*) FROM contacts")
    abstract fun count(): Int

    /**
     * Null when no contact has the id.
     */
    @Query("SELECT * FROM contacts WHERE contactId = :id LIMIT 1")
    abstract fun getById(id: String): Contact?

    /** The first contact having the number as any of its numbers. */
    @Query("SELECT * FROM contacts WHERE phoneNumber = :number OR mobileNumber = :number OR otherNumber = :number OR extension = :number OR smsNumber = :number LIMIT 1")
    abstract fun getByNumber(number: String): Contact?

    @Query("SELECT * FROM contacts WHERE imUser = :imUser LIMIT 1")
    abstract fun getByImUser(imUser: String): Contact?

    /**
     * The first contact whose SMS or mobile number, written without brackets and spaces
     * ("+(852)1234" as "+8521234"), is either form of the number.
     */
    @Query("SELECT * FROM contacts WHERE REPLACE(REPLACE(REPLACE(smsNumber, '(', ''), ')', ''), ' ', '') IN (:number, :numberWithCode) OR REPLACE(REPLACE(REPLACE(mobileNumber, '(', ''), ')', ''), ' ', '') IN (:number, :numberWithCode) LIMIT 1")
    abstract fun getBySmsNumber(number: String, numberWithCode: String): Contact?

    @RawQuery(observedEntities = [Contact::class])
    abstract fun query(query: SupportSQLiteQuery): List<Contact>

    /** The contacts a list query (ContactQueries) selects, in its order. */
    @RawQuery(observedEntities = [Contact::class])
    abstract fun getContactsByFilter(filter: SupportSQLiteQuery): List<Contact>

    /**
     * These four wrappers run the SQL that ContactQueries builds for the given search; its filters
     * and order are set there.
     */
    fun search(search: ContactSearch): List<Contact> = query(ContactQueries.search(search))

    fun searchImUsers(searchKey: String): List<Contact> = query(ContactQueries.imUsers(searchKey))

    fun searchImAndSmsUsers(searchKey: String): List<Contact> =
        query(ContactQueries.imAndSmsUsers(searchKey))

    fun getFavoriteImList(searchKey: String): List<Contact> =
        query(ContactQueries.favoriteImUsers(searchKey))
}

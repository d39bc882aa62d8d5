/*
 * Keeps the department tree in the contact_groups table: single statements to insert, delete and
 * read by id or by parent, plus insertAll, which swaps the whole stored set for a new list and
 * returns the result sorted by name.
 */
package com.welsanor.contacts.refactor.data.source.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import unnamed.ContactGroup

/**
 * The phonebook groups (departments) of a contacts database.
 */
@Dao
abstract class ContactGroupDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertGroups(groups: List<ContactGroup>)

    @Query("DELETE FROM contact_groups")
    abstract fun deleteAll()

    @Query("SELECT * FROM contact_groups ORDER BY name")
    abstract fun getAll(): List<ContactGroup>

    @Query("SELECT * FROM contact_groups WHERE id = :id LIMIT 1")
    abstract fun getById(id: Int): ContactGroup?

    @Query("SELECT * FROM contact_groups WHERE parentId = :parentId ORDER BY name")
    abstract fun getChildren(parentId: Int): List<ContactGroup>

    /**
     * Replaces the stored groups with these (the server's tree is sent whole) and returns what is
     * stored.
     */
    @Transaction
    open fun insertAll(groups: List<ContactGroup>): List<ContactGroup> {
        // Clearing first removes groups that the new list no longer contains, which the REPLACE
        // insert alone would leave behind.
        deleteAll()
        insertGroups(groups)
        return getAll()
    }
}

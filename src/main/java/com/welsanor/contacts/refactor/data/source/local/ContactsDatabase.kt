/*
 * Declares the Room database over the contact and group entities and returns one shared instance
 * per profile key, built on first request and cached under a lock on the map, so concurrent first
 * calls for one profile open it only once.
 */
package com.welsanor.contacts.refactor.data.source.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import unnamed.Contact
import unnamed.ContactGroup

/**
 * The user's phonebook and its groups. Each profile has its own database file, so contacts of one
 * account never show under another.
 */
@Database(entities = [Contact::class, ContactGroup::class], version = 1, exportSchema = false)
abstract class ContactsDatabase : RoomDatabase() {

    abstract fun contactDao(): ContactDao

    abstract fun contactGroupDao(): ContactGroupDao

    companion object {
        /**
         * Keyed by profile; entries are never removed, so a profile's database stays open while
         * the process lives.
         */
        private val instances = HashMap<String, ContactsDatabase>()

        @JvmStatic
        fun getInstance(context: Context, profile: String): ContactsDatabase = synchronized(instances) {
            instances.getOrPut(profile) {
                // A version change with no migration drops and recreates the tables instead of
                // failing.
                Room.databaseBuilder(context.applicationContext, ContactsDatabase::class.java,
                    "contacts-$profile").fallbackToDestructiveMigration()
                    // the look-ups by id, number and user answer callers on any thread
                    .allowMainThreadQueries().build()
            }
        }
    }
}

/*
 * Opens one Room database per profile, each in its own file named after that profile, holding the
 * contacts table and reached through contactDao.
 */
package com.welsanor.contacts.refactor.data.source.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import unnamed.Contact

/**
 * The corporate directory as last fetched, kept apart from the phonebook. One file per profile.
 */
@Database(entities = [Contact::class], version = 1, exportSchema = false)
abstract class ContactsCorporateDatabase : RoomDatabase() {

    abstract fun contactDao(): ContactDao

    companion object {
        /**
         * Every access is guarded by this map's lock, so two threads asking for the same profile
         * at once share a single built instance.
         */
        private val instances = HashMap<String, ContactsCorporateDatabase>()

        @JvmStatic
        fun getInstance(context: Context, profile: String): ContactsCorporateDatabase = synchronized(instances) {
            instances.getOrPut(profile) {
                // The application context is passed because the instance outlives this call in a
                // static map.
                Room.databaseBuilder(context.applicationContext, ContactsCorporateDatabase::class.java,
                    "contacts-corporate-$profile").fallbackToDestructiveMigration()
                    // the look-ups by id, number and user answer callers on any thread
                    .allowMainThreadQueries().build()
            }
        }
    }
}

/*
 * Room database with one call-log table, reached through a DAO. Companion.getDatabase builds one
 * shared instance on first use and keeps it in the static instance field, so later calls get the
 * same object.
 */
package com.welsanor.history.v2.data.source.local;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import java.util.Objects;

import unnamed.CallDao;

public abstract class CallDatabase extends RoomDatabase {
    public static final Companion Companion = new Companion();
    /**
     * Holds the shared database. Only getDatabase and setInstance assign it, and getDatabase
     * returns it directly once it is non-null.
     */
    public static CallDatabase instance;

    public abstract CallDao getCallDao();

    public static final class Companion {
        public Companion() {
        }

        // Returns the shared database, building it on first use.
        public static synchronized CallDatabase getDatabase(Context context) {
            // The whole method is synchronized, so two threads that both see null here still build
            // only one database.
            if (getInstance() != null) {
                CallDatabase instance = getInstance();
                Objects.requireNonNull(instance);
                return instance;
            }
            Context applicationContext = context.getApplicationContext();
            // The application context keeps the database from holding on to an activity. With
            // destructive fallback, a version change that has no migration drops the table and
            // recreates it, so the stored call history is lost.
            CallDatabase callDatabase = (CallDatabase) Room.databaseBuilder(applicationContext, CallDatabase.class, "dbCallLog").fallbackToDestructiveMigration().build();
            CallDatabase.setInstance(callDatabase);
            return callDatabase;
        }
    }

    public static final CallDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(CallDatabase callDatabase) {
        instance = callDatabase;
    }
}

/*
 * Opens roster.db at version 1 and creates tbSystemMessage when the database is first made. It
 * keeps one writable handle, which openDatabase hands out until closeDatabase closes it and the
 * helper. Both methods are synchronized, so threads share that single handle.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The contacts database of the app's former versions, of which MessageMigration reads the system
 * messages (tbSystemMessage: the event's id, who caused it, its type, details and the members
 * concerned).
 */
class RosterDatabaseHelper(context: Context) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, 1) {

    private var database: SQLiteDatabase? = null

    override fun onCreate(db: SQLiteDatabase) {
        // IF NOT EXISTS lets the statement run harmlessly when the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS tbSystemMessage (id TEXT, fromJid TEXT, type INTEGER, details TEXT, participants TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /** The database, open for writing, the same one until [closeDatabase]. */
    @Synchronized
    fun openDatabase(): SQLiteDatabase {
        val current = database
        // A handle found closed is replaced by a fresh writable one.
        if (current != null && current.isOpen) return current
        return writableDatabase.also { database = it }
    }

    @Synchronized
    fun closeDatabase() {
        database?.close()
        database = null
        close()
    }

    companion object {
        const val DATABASE_NAME = "roster.db"
    }
}

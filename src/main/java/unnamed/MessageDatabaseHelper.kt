/*
 * Keeps one helper for the whole process, built on first use from the application context so no
 * activity is held. onCreate runs only when the file is new, and each table is created only if it
 * is absent, so rows already in an existing file stay. The version is fixed at 1 and onUpgrade
 * does nothing, so the three tables here are the only schema this helper creates.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The chat's database of the app's former versions: messages, group chat rooms (muc_info) and their
 * members (muc_participants), each row kept for the profile named in its owner column. Read once by
 * MessageMigration, which then empties it.
 */
class MessageDatabaseHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS messages (id TEXT, owner TEXT, fromWhom TEXT, serverName TEXT, " +
                "mucActualSender TEXT, mucSenderServerName TEXT, dateRec INTEGER, bodytext TEXT, isIncoming INTEGER, " +
                "state INTEGER, replyto TEXT, isread INTEGER, fid TEXT, fname TEXT, fsize INTEGER, ftype TEXT, " +
                "attachmentType INTEGER, latitude TEXT, longitude TEXT, is_live TEXT, systemMessage TEXT, hotline_id TEXT)")
        db.execSQL("CREATE TABLE IF NOT EXISTS muc_info (id TEXT, owner TEXT, serverName TEXT, groupType INTEGER)")
        // Unlike the other two tables, a member row has no owner column; row_id is its only link
        // to anything else.
        db.execSQL("CREATE TABLE IF NOT EXISTS muc_participants (row_id INTEGER, participant TEXT, serverName TEXT, isOwner INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    companion object {
        const val DATABASE_NAME = "messages.db"

        @Volatile
        private var instance: MessageDatabaseHelper? = null

        @JvmStatic
        fun getInstance(context: Context): MessageDatabaseHelper {
            // The volatile field lets later calls return at once without taking the lock, and the
            // second null check inside the lock stops two threads that both saw null from each
            // building a helper.
            return instance ?: synchronized(this) {
                instance ?: MessageDatabaseHelper(context.applicationContext).also { instance = it }
            }
        }
    }
}

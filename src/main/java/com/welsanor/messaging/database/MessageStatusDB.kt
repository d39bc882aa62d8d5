/*
 * Stores sent, delivered and read timestamps per message and per user in SQLite, and derives an
 * overall state for a group message from them. Writes go through saveStatus: it merges the
 * incoming timestamps with the stored row inside a transaction, re-reads the row through
 * queryStatus and queryList, and then posts a change callback to registered listeners on the main
 * thread. Reads and writes share one connection opened at construction and are serialized on a
 * private lock object. Small object pools recycle the ContentValues and selection-argument arrays
 * used by each save and query.
 */
package com.welsanor.messaging.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import com.welsanor.frsiplibrary.profile.Profile
import com.welsanor.frsiplibrary.utilities.isMainThread
import com.welsanor.messaging.database.MessageStatusDB.Companion.MsgStatus
import com.welsanor.messaging.model.MessageState
import com.welsanor.messaging.v2.data.ParticipantUser
import java.util.Date
import kotlin.LazyThreadSafetyMode
import kotlin.math.min
import unnamed.Logger
import unnamed.ObjectPool
import unnamed.SingletonHolder
import unnamed.closeSafely

/**
 * Keeps the sent / delivered / read timestamps of each message per user, with one table for
 * [TableClass.SINGLE_CHAT] and one for [TableClass.GROUP_CHAT].
 */
class MessageStatusDB(
    context: Context,
    dbName: String = "message_status.db",
    dbVersion: Int = 1
) : SQLiteOpenHelper(context, dbName, null, dbVersion) {
    /**
     * Holds the id returned by Profile.getUserId, computed on first use with no thread-safety;
     * queryList compares it with each row's by column to drop that user's rows.
     */
    private val lazyContext by lazy(LazyThreadSafetyMode.NONE) { Profile.getUserId(context) }

    /**
     * Guards every query and save. saveStatus also synchronizes on the instance, and it takes the
     * instance monitor first and then this lock.
     */
    private val lock = Object()

    // one shared connection is handed out for both reading and writing
    var database: SQLiteDatabase = super.getWritableDatabase()

    /**
     * Both overrides return the connection opened at construction, so any code asking this helper
     * for a database gets the same object; only saveStatus calls the superclass directly, to
     * reopen the connection once it is closed.
     */
    override fun getReadableDatabase(): SQLiteDatabase = database

    override fun getWritableDatabase(): SQLiteDatabase = database

    /**
     * Drops and then creates both tables.
     */
    override fun onCreate(db: SQLiteDatabase) {
        recreateTable(TableClass.SINGLE_CHAT, db)
        recreateTable(TableClass.GROUP_CHAT, db)
    }

    /**
     * Any version change discards every stored status, since each table is dropped before it is
     * created again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        recreateTable(TableClass.SINGLE_CHAT, db)
        recreateTable(TableClass.GROUP_CHAT, db)
    }

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Callbacks that notifyDataChanged runs in registration order; registerListener checks with
     * equals, so adding the same listener twice keeps one entry.
     */
    private val listeners = ArrayList<() -> Unit>()

    @Synchronized
    fun registerListener(listener: () -> Unit) {
        if (listeners.contains(listener).not()) {
            listeners.add(listener)
        }
    }

    @Synchronized
    fun unregisterListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Runs each listener on the calling thread; the public paths reach it only through
     * dispatchToMain.
     */
    private fun notifyDataChanged() {
        Logger.v("notifyDataChanged, main:" + isMainThread() + ", threadName:" + Thread.currentThread().name)
        listeners.forEach {
            it()
        }
    }

    /**
     * Tells the listeners, on the main thread, that statuses were saved silently.
     */
    fun notifyChanged() {
        dispatchToMain {
            notifyDataChanged()
        }
    }

    /**
     * On the main thread the runnable runs before this returns, so listeners fire inside the
     * caller's call; from any other thread it is posted and runs later on the main looper.
     */
    private fun dispatchToMain(runnable: () -> Unit) {
        Logger.v("dispatchToMain, isOnMainThread:" + isMainThread())
        if (isMainThread()) {
            runnable()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * Inserts or updates the status row of [msgId] (and [receiveId] when given) in one transaction
     * and returns the stored row. Listeners are notified on the main thread when the row changed,
     * unless [silent] is set.
     */
    @JvmOverloads
    @Synchronized
    fun saveStatus(
        table: TableClass,
        msgId: String,
        receiveId: String?,
        isSender: Boolean = false,
        database: SQLiteDatabase? = null,
        sent: Long? = NONE,
        delivered: Long? = NONE,
        read: Long? = NONE,
        silent: Boolean = false,
    ): MsgStatus {
        // Single-element arrays act as mutable cells the lambdas below can write; statusChanged is
        // read only after the lock is released, so listeners are dispatched outside it.
        val statusChanged = BooleanArray(1)
        val status = synchronized(lock) {
            // insertId stays -1 unless the insert or update branch sets it; it feeds the fallback
            // MsgStatus when the re-query finds nothing.
            LongArray(1).let { insertId ->
                insertId[0] = -1
                var db = database ?: writableDatabase
                // Applies to a caller-supplied connection too: if it is closed, a fresh writable
                // connection from the superclass replaces it and also becomes the shared one.
                if (db.isOpen.not()) {
                    // reopen when the shared connection was closed
                    db = super.getWritableDatabase()
                    this.database = db
                }
                val transDB = db
                // With the shared connection the save opens an exclusive transaction; with a
                // caller's connection it uses a non-exclusive one, which nests inside any
                // transaction the caller already holds.
                if (database == null) {
                    transDB.beginTransaction()
                } else {
                    transDB.beginTransactionNonExclusive()
                }
                try {
                    // The borrowed ContentValues is cleared by the pool's reset, so values from an
                    // earlier save never carry into this row.
                    val newStatus = valuesPool.borrow { values ->
                        val existingStatus = queryStatus(table, msgId, receiveId, transDB)
                        values.put("msg_id", msgId)
                        // Without a receiveId the by column is left out, so a newly inserted row
                        // stores null there.
                        if (receiveId.isNullOrEmpty().not()) {
                            values.put("by", receiveId)
                        }
                        // Each column receives the merged timestamp chosen by putIfNeeded, so a
                        // null argument never erases a stored date.
                        putIfNeeded(values, "sent", sent, existingStatus?.sentDateL ?: NONE)
                        putIfNeeded(values, "delivered", delivered, existingStatus?.deliveredDateL ?: NONE)
                        putIfNeeded(values, "read", read, existingStatus?.readDateL ?: NONE)
                        if (existingStatus == null) {
                            // Runs only when no row matched. With CONFLICT_REPLACE, a row with the
                            // same msg_id and by would be deleted and replaced under a new id.
                            // Rows whose by is null never conflict, because SQLite treats nulls in
                            // a UNIQUE constraint as distinct.
                            insertId[0] = transDB.insertWithOnConflict(
                                table.tableName,
                                null,
                                values,
                                SQLiteDatabase.CONFLICT_REPLACE
                            )
                            statusChanged[0] = true
                        } else if (existingStatus.sameDates(sent, delivered, read).not()) {
                            // This update branch is taken when any incoming argument differs from
                            // the stored date, compared before merging; it is skipped when all
                            // three match exactly, nulls included.
                            val whereArgs: Array<String>
                            val where: String
                            if (!receiveId.isNullOrEmpty()) {
                                whereArgs = arrayOf(msgId, receiveId)
                                where = "msg_id=? AND by=?"
                            } else {
                                // With no receiveId, this matches only the row the merged dates
                                // were read from.
                                whereArgs = arrayOf(existingStatus.databaseId.toString())
                                where = "id=?"
                            }

                            // statusChanged follows the number of matched rows, and insertId takes
                            // the existing row's id because an update returns no id.
                            val affectedRows = transDB.updateWithOnConflict(
                                table.tableName,
                                values,
                                where,
                                whereArgs,
                                SQLiteDatabase.CONFLICT_REPLACE
                            )
                            insertId[0] = existingStatus.databaseId
                            statusChanged[0] = affectedRows != 0
                        } else {
                            statusChanged[0] = false
                        }
                        // Re-reads the row inside the same transaction, so the returned status
                        // shows the merged dates as stored.
                        queryStatus(table, msgId, receiveId, transDB)
                    }
                    transDB.setTransactionSuccessful()
                    // If the re-query returns null, for instance because queryList caught an error
                    // and returned an empty list, the result is built from insertId and the raw
                    // arguments instead of the stored dates.
                    newStatus ?:
                    MsgStatus(table, insertId[0], msgId, receiveId, sent, delivered, read)
                } finally {
                    // Ends the transaction on every path; if an exception skips
                    // setTransactionSuccessful, the insert or update is rolled back.
                    transDB.endTransaction()
                }
            }
        }
        // A save that inserted or changed a row notifies listeners unless silent is set; silent
        // callers can send the notice later through notifyChanged.
        if (statusChanged[0] && !silent) {
            dispatchToMain {
                notifyDataChanged()
            }
        }
        return status
    }

    /**
     * The status rows of the message [msgId] in [table]: of the user [byUser], or of everyone
     * when null; with [exclude] the signed-in user's own row is left out.
     */
    fun getStatuses(table: TableClass, msgId: String, byUser: String?, exclude: Boolean): List<MsgStatus> =
        synchronized(lock) { queryList(table, msgId, byUser, exclude) }

    private fun queryStatus(
        table: TableClass,
        msgId: String,
        byUser: String?,
        database: SQLiteDatabase? = null,
    ): MsgStatus? {
        // Takes at most one row, with exclude off so the signed-in user's own row can be found;
        // with a null byUser any row of msgId may come back, since the query sets no ordering.
        return queryList(table, msgId, byUser, false, 1, database).firstOrNull()
    }

    private fun queryList(
        table: TableClass,
        msgId: String,
        byUser: String? = null,
        exclude: Boolean = true,
        limit: Int = -1,
        database: SQLiteDatabase? = null,
    ): List<MsgStatus> {
        val db = database ?: readableDatabase
        val selection: String
        val selectionArgs: Array<String>
        // A non-empty byUser selects that user's row through the two-slot array; otherwise only
        // msg_id is matched and every user's row is returned.
        val argsLease = if (!byUser.isNullOrEmpty()) {
            val lease = argsPool2.acquire()
            selectionArgs = lease.get()
            selectionArgs[0] = msgId
            selectionArgs[1] = byUser
            selection = "msg_id=? AND by=? "
            lease
        } else {
            val lease = argsPool1.acquire()
            selectionArgs = lease.get()
            selectionArgs[0] = msgId
            selection = "msg_id=?"
            lease
        }

        return try {
            val cursor = queryCursor(db, table.tableName, selection, selectionArgs)
            // The pooled array goes back to its pool once the cursor exists; its slots are
            // overwritten on the next acquire.
            argsLease.release()
            cursor.readCursor(table, true, 0, limit, cursorMapper)
                .let {
                    // Filtering runs after the limit is applied, so a limited query whose only row
                    // belongs to the own user returns an empty list.
                    if (exclude) {
                        it.filter {
                            it.byUser != lazyContext
                        }
                    } else {
                        it
                    }
                }
        } catch (e: Exception) {
            // Any failure while querying or mapping is printed and yields an empty list, which
            // saveStatus then treats as no existing row.
            e.printStackTrace()
            emptyList()
        }
    }

    private fun queryCursor(
        db: SQLiteDatabase,
        tableName: String,
        selection: String,
        selectionArgs: Array<String>
    ): Cursor {
        // distinct is true and all columns are read; no ORDER BY is passed, so row order is
        // whatever SQLite yields.
        return db.query(true, tableName, null, selection, selectionArgs, null, null, null, null)
    }

    /**
     * Maps up to [limit] rows (-1 for all) starting at [offset]; the cursor is closed afterwards
     * when [closeAfter] is set.
     */
    private fun <T> Cursor.readCursor(
        type: TableClass,
        closeAfter: Boolean,
        offset: Int,
        limit: Int,
        mapper: (Cursor, TableClass) -> T,
    ): List<T> {
        val cursor = this
        require(limit == -1 || limit >= 0)
        var count = cursor.count
        // An offset past the last row, an empty cursor or a zero limit returns an empty list
        // without mapping anything.
        if (!cursor.moveToPosition(offset) || limit == 0) {
            if (closeAfter) {
                cursor.closeSafely()
            }
            return emptyList()
        }
        val list = ArrayList<T>(count)
        try {
            if (limit != -1) {
                // Caps the end index: with 5 rows, offset 0 and limit 1, count becomes 1 and
                // exactly one row is mapped.
                count = min(limit + offset, count)
            }
            var index = offset
            while (index < count) {
                list.add(mapper(cursor, type))
                if (!cursor.moveToNext()) {
                    break
                }
                index++
            }
        } catch (e: Exception) {
            // A mapping error is logged, and the rows mapped so far are still returned.
            Logger.e(e)
        } finally {
            if (closeAfter) {
                cursor.closeSafely()
            }
        }
        return list
    }

    private fun Cursor.toMsgStatus(table: TableClass): MsgStatus {
        // Null timestamp columns become null fields; msg_id is declared NOT NULL, so its string is
        // present for rows written through this schema.
        val databaseId = getLong(getColumnIndex("id"))
        val msgId: String = getString(getColumnIndex("msg_id"))
        val byUser = getString(getColumnIndex("by"))
        val sent = getColumnIndex("sent").let {
            if (isNull(it)) null else getLong(it)
        }
        val delivered = getColumnIndex("delivered").let {
            if (isNull(it)) null else getLong(it)
        }
        val read = getColumnIndex("read").let {
            if (isNull(it)) null else getLong(it)
        }
        return MsgStatus(table, databaseId, msgId, byUser, sent, delivered, read)
    }

    // keeps the existing timestamp unless it is missing or later than the new one
    private fun putIfNeeded(values: ContentValues, column: String, value: Long?, existing: Long?) {
        // NONE is null, so value == NONE means there is no new timestamp. Worked cases: existing
        // 100 with value 200 keeps 100; existing 200 with value 100 stores 100; existing null or 0
        // with value 50 stores 50; any existing value, 0 included, with value null is kept.
        if ((existing != NONE && existing != 0L && existing != null || value == NONE) &&
            (value == NONE || existing == NONE || existing == null || value == null || existing <= value)
        ) {
            values.put(column, existing)
            return
        }
        values.put(column, value)
    }

    fun getGroupStatus(context: Context, msgId: String, participants: List<ParticipantUser>, newStatus: MessageState): Int {
        synchronized(lock) {
            // Failed is returned as is; any other newStatus is ignored and the state is derived
            // from the stored rows.
            if (newStatus == MessageState.Failed) {
                return MessageState.Failed.value
            }
            // result only moves down from here: each DELIVERED or READ row sets it to the smaller
            // of itself and that state's value.
            var result = MessageState.ReadByRemote.value
            // Reads all group rows of the message except the own user's, to match the participant
            // list that leaves out self.
            val statusList = queryList(TableClass.GROUP_CHAT, msgId, null, true)
            val filteredParticipant = participants.filter { it.user.isSelf(context).not() }
            // Fewer rows than other participants means someone has no status yet, so the group
            // counts as only sent.
            if (filteredParticipant.size > statusList.size) {
                Logger.v("getGroupStatus statusList.size:" + statusList.size + " participantsCount(excludeSelf):" + filteredParticipant.size + ", msgId:" + msgId)
                Logger.v("statusList: ${statusList.joinToString {  it.byUser ?: "[null]" } }")
                Logger.v("filteredParticipant: ${filteredParticipant.joinToString {  it.user.id } }")
                Logger.v("set stats to Sent")
                return MessageState.Sent.value
            }
            for (sta in filteredParticipant) {
                // a participant without a status row counts as only sent
                val setting = statusList.firstOrNull {
                    it.byUser == sta.user.id
                } ?: return MessageState.Sent.value
                // A row with no timestamp at all also counts as sent. For example, A read and B
                // delivered give the smaller of the ReadByRemote and ReceivedByRemote values; if
                // either had only a sent date, the loop would stop with Sent.
                when (setting.status() ?: return MessageState.Sent.value) {
                    MsgStatusEvent.SENT -> {
                        result = MessageState.Sent.value
                        break
                    }

                    MsgStatusEvent.DELIVERED -> {
                        val deliveredValue = MessageState.ReceivedByRemote.value
                        if (result > deliveredValue) {
                            result = deliveredValue
                        }
                    }

                    MsgStatusEvent.READ -> {
                        val receivedValue = MessageState.ReadByRemote.value
                        if (result > receivedValue) {
                            result = receivedValue
                        }
                    }
                }
            }
            Logger.v("getGroupStatus result is %d", result)
            return result
        }
    }

    /**
     * Each pool is created with size 3; ContentValues are cleared through resetTarget, while
     * queryList overwrites the argument arrays before each use.
     */
    private val valuesPool = ObjectPool(size = 3, resetTarget = { it.clear() }, factory = { ContentValues() })
    private val argsPool1 = ObjectPool(size = 3, factory = { arrayOf("") })
    private val argsPool2 = ObjectPool(size = 3, factory = { arrayOf("", "") })
    /**
     * One shared mapper instance, so readCursor calls do not create a new lambda each time.
     */
    private val cursorMapper: (Cursor, TableClass) -> MsgStatus = { cursor, table -> cursor.toMsgStatus(table) }

    /**
     * tableName is pasted straight into the SQL text of createTable and dropTable and passed as
     * the table to query, insert and update.
     */
    enum class TableClass(val tableName: String) {
        SINGLE_CHAT("single_chat"),
        GROUP_CHAT("group_chat")
    }

    /**
     * The declaration order SENT, DELIVERED, READ is the progression isAtLeast relies on; colValue
     * matches the timestamp column names.
     */
    enum class MsgStatusEvent(val colValue: String) {
        SENT("sent"),
        DELIVERED("delivered"),
        READ("read");

        fun isAtLeast(comparedTo: MsgStatusEvent): Boolean {
            // Compares ordinals: DELIVERED.isAtLeast(SENT) is 1 - 0 >= 0, true, while
            // SENT.isAtLeast(READ) is 0 - 2, false.
            return ordinal.minus(comparedTo.ordinal) >= 0
        }

        /**
         * Caches the array, because values() on an enum builds a new copy on each call.
         */
        companion object {
            @JvmStatic
            val values: Array<MsgStatusEvent> = MsgStatusEvent.values()
        }
    }

    /**
     * The holder's factory builds an instance with the default database name and version 1.
     */
    companion object : SingletonHolder<MessageStatusDB, Context>({ MessageStatusDB(it) }) {
        // Comparisons with NONE throughout this class are therefore null checks.
        val NONE: Long? = null // null represents that no event has occurred yet

        /**
         * The timestamp saved for an event the server reported no time for: none.
         */
        @JvmStatic
        fun defaultTimestamp(): Long? = NONE

        // UNIQUE(msg_id, by) allows one row per user per message; rows with a null by are exempt,
        // as SQLite treats nulls as distinct.
        private fun createTable(tableName: String) = "CREATE TABLE IF NOT EXISTS $tableName (" +
                "id INTEGER PRIMARY KEY autoincrement, " + // id as key
                "msg_id TEXT NOT NULL, " + // the msg id the status is about
                "by TEXT, " + // the user the status belongs to
                "sent INT, " + // the timestamp of the "sent" status, null for no information
                "delivered INT, " + // the timestamp of the "delivered" status, null for no information
                "read INT, " + // the timestamp of the "read" status, null for no information
                "UNIQUE(msg_id, by)" +
                ");"

        private fun dropTable(tableName: String) =
            "DROP TABLE IF EXISTS $tableName"

        // Dropping first makes this a reset: every row in the table is lost.
        private fun recreateTable(type: TableClass, db: SQLiteDatabase) {
            db.execSQL(dropTable(type.tableName))
            db.execSQL(createTable(type.tableName))
        }

        // One stored row; the Date properties read the L fields as milliseconds since the epoch.
        class MsgStatus(
            val type: TableClass,
            val databaseId: Long,
            val msgId: String,
            val byUser: String?,
            val sentDateL: Long?,
            val deliveredDateL: Long?,
            val readDateL: Long?
        ) {
            /**
             * Converted on first access with no thread-safety mode; a null timestamp gives a null
             * Date.
             */
            val sentDate by lazy(LazyThreadSafetyMode.NONE) { sentDateL?.let { Date(it) } }
            val deliveredDate by lazy(LazyThreadSafetyMode.NONE) { deliveredDateL?.let { Date(it) } }
            val readDate by lazy(LazyThreadSafetyMode.NONE) { readDateL?.let { Date(it) } }

            /**
             * Returns the furthest event that has a timestamp, checking read first: a row with
             * only a read date reports READ even though sent and delivered are null.
             */
            fun status(): MsgStatusEvent? {
                return when {
                    readDateL != NONE -> MsgStatusEvent.READ
                    deliveredDateL != NONE -> MsgStatusEvent.DELIVERED
                    sentDateL != NONE -> MsgStatusEvent.SENT
                    else -> null
                }
            }

            /**
             * Unlike status(), this requires the whole chain: read 5 with delivered null gives
             * false for READ; SENT is always true, so the sent date is never checked.
             */
            fun hasEvent2(event: MsgStatusEvent): Boolean {
                return when (event) {
                    MsgStatusEvent.READ -> readDateL != NONE && hasEvent2(MsgStatusEvent.DELIVERED)
                    MsgStatusEvent.DELIVERED -> deliveredDateL != NONE && hasEvent2(MsgStatusEvent.SENT)
                    MsgStatusEvent.SENT -> true
                }
            }

            /**
             * Exact comparison, nulls included; saveStatus passes the raw arguments here, not the
             * merged values.
             */
            fun sameDates(sent: Long?, delivered: Long?, read: Long?): Boolean {
                return sent == this.sentDateL && delivered == this.deliveredDateL && read == this.readDateL
            }

            /**
             * Equality covers all seven constructor fields, matching hashCode below, so two reads
             * of the same unchanged row compare equal.
             */
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other !is MsgStatus) return false

                if (type != other.type) return false
                if (databaseId != other.databaseId) return false
                if (msgId != other.msgId) return false
                if (byUser != other.byUser) return false
                if (sentDateL != other.sentDateL) return false
                if (deliveredDateL != other.deliveredDateL) return false
                if (readDateL != other.readDateL) return false

                return true
            }

            override fun hashCode(): Int {
                var result = type.hashCode()
                result = 31 * result + databaseId.hashCode()
                result = 31 * result + msgId.hashCode()
                result = 31 * result + (byUser?.hashCode() ?: 0)
                result = 31 * result + (sentDateL?.hashCode() ?: 0)
                result = 31 * result + (deliveredDateL?.hashCode() ?: 0)
                result = 31 * result + (readDateL?.hashCode() ?: 0)
                return result
            }

            override fun toString(): String {
                return "MsgStatus(type=$type, databaseId=$databaseId, msgId=$msgId, byUser=$byUser, sentDateL=$sentDateL, deliveredDateL=$deliveredDateL, readDateL=$readDateL)"
            }
        }
    }
}

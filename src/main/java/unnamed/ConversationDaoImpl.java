/*
 * Stores Conversation rows through Room and reads them back, either as plain Conversation objects
 * or as ConversationDetails that combine a conversation with its latest message, its unread count
 * and related Group, User, Message, Attachment, Location and SystemMessage rows. Writes go through
 * the insert, update and delete adapters and the shared statements built once in the constructor,
 * and each write runs inside its own transaction. The detail reads walk their cursor twice. The
 * first pass gathers foreign keys into maps holding null placeholders, the fetch methods at the
 * end fill those maps with batched IN queries, and the second pass builds results from each row
 * plus map lookups. Every statement, cursor and transaction runs on the one database field, and
 * every date column goes through the shared dateConverter.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.RelationUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.messaging.v2.data.Attachment;
import com.welsanor.messaging.v2.data.Conversation;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.Location;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.SystemMessage;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every field is final and set in the constructor. The query methods keep all per-call state in
 * local cursors, statements and key maps, so nothing read by one call is left over for the next.
 * The fetch methods are public but are used here only by the detail queries, which call them while
 * their own transaction is open.
 */
public final class ConversationDaoImpl implements ConversationDao {
    /**
     * Database used by every statement, cursor and transaction in this class. The adapters and
     * shared statements below are bound to it at construction, and the fetch methods query it
     * directly, so they run inside whatever transaction the caller has open.
     */
    public final RoomDatabase database;

    /**
     * Insert adapter used by insertConversation and insertAll. Its OR IGNORE clause makes a row
     * that breaks a constraint get skipped without an error, so the caller sees a normal return
     * and no row is written.
     */
    public final EntityInsertionAdapter<Conversation> insertOrIgnoreAdapter;

    /**
     * Insert adapter with OR ABORT conflict handling. A row that breaks a constraint aborts the
     * statement and the error reaches the caller as an exception, unlike insertOrIgnoreAdapter,
     * which skips such a row silently.
     */
    public final EntityInsertionAdapter<Conversation> insertOrAbortAdapter;

    /**
     * Deletes by primary key. Only the entity's uid is bound, so the other fields of the
     * Conversation passed in play no part in choosing the row.
     */
    public final EntityDeletionOrUpdateAdapter<Conversation> deletionAdapter;

    /**
     * Full-row update keyed by uid. It binds the eight SET values and then the uid once more for
     * the WHERE clause, nine parameters in all.
     */
    public final EntityDeletionOrUpdateAdapter<Conversation> updateAdapter;

    /**
     * Shared UPDATE that rewrites only targetUserUid for one uid. updateTargetUserUid acquires it,
     * binds both values and releases it on every call.
     */
    public final SharedSQLiteStatement updateTargetUserUidStatement;

    /**
     * Shared statement that removes every Conversation row. deleteAll acquires it and releases it
     * after each run.
     */
    public final SharedSQLiteStatement deleteAllStatement;

    /**
     * Shared DELETE whose single parameter is matched against targetUserUid, so it removes every
     * conversation pointing at that user, however many there are.
     */
    public final SharedSQLiteStatement deleteByTargetUserStatement;

    /**
     * Shared DELETE whose single parameter is matched against targetGroupUid. It removes every
     * conversation aimed at that group in one statement.
     */
    public final SharedSQLiteStatement deleteByTargetGroupStatement;

    /**
     * Converts Date values to and from the nullable Long kept in the deletionDateTime,
     * archiveDateTime and Message dateTime columns. Every bind and every read in this class goes
     * through this one instance.
     */
    public final DateConverter dateConverter = new DateConverter();

    /**
     * Builds each adapter and shared statement against the given database. The anonymous classes
     * only supply SQL text and a bind order. None of them runs a statement here, so constructing
     * the DAO touches no table.
     */
    public ConversationDaoImpl(final RoomDatabase database) {
        this.database = database;
        insertOrIgnoreAdapter = new EntityInsertionAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns a uid of 0 into NULL, so a new row can receive its key from
                // the database, while any nonzero uid is written as given. The column order in
                // this list fixes the bind indices 1 to 8 used below.
                return "INSERT OR IGNORE INTO `Conversation` (`uid`,`targetGroupUid`,`targetUserUid`,`isGroup`,`isDeletedByUser`,`deletionDateTime`,`isArchivedByUser`,`archiveDateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation entity) {
                // Indices follow the column list: 1 is uid, 2 is targetGroupUid and 3 is
                // targetUserUid, then the four flag and date columns in slots 4 to 8.
                statement.bindLong(1, entity.getUid());
                statement.bindLong(2, entity.getTargetGroupUid());
                statement.bindLong(3, entity.getTargetUserUid());
                // Booleans are stored as integers, true as 1 and false as 0. The readers later
                // treat any nonzero value as true, so a stored 2 would also read back as true.
                final int _tmp = entity.isGroup() ? 1 : 0;
                statement.bindLong(4, _tmp);
                final int _tmp_1 = entity.isDeletedByUser() ? 1 : 0;
                statement.bindLong(5, _tmp_1);
                // dateToTimestamp may yield null, for instance for a null Date. That case takes
                // its own call, bindNull, rather than passing a null Long to bindLong.
                final Long _tmp_2 = dateConverter.dateToTimestamp(entity.getDeletionDateTime());
                if (_tmp_2 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_2);
                }
                // Same handling for the archive pair as for the deletion pair: the flag goes in
                // slot 7, and archiveDateTime goes in slot 8 as NULL when the converter yields
                // null and as a long otherwise.
                final int _tmp_3 = entity.isArchivedByUser() ? 1 : 0;
                statement.bindLong(7, _tmp_3);
                final Long _tmp_4 = dateConverter.dateToTimestamp(entity.getArchiveDateTime());
                if (_tmp_4 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_4);
                }
            }
        };
        insertOrAbortAdapter = new EntityInsertionAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // Same columns and same nullif treatment of uid as insertOrIgnoreAdapter. Only the
                // conflict clause differs, so a duplicate key raises an error instead of being
                // skipped.
                return "INSERT OR ABORT INTO `Conversation` (`uid`,`targetGroupUid`,`targetUserUid`,`isGroup`,`isDeletedByUser`,`deletionDateTime`,`isArchivedByUser`,`archiveDateTime`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation entity) {
                // The bind sequence matches insertOrIgnoreAdapter slot for slot. A change to the
                // Conversation columns must be made in all three full-row adapters and in every
                // place that reads them back.
                statement.bindLong(1, entity.getUid());
                statement.bindLong(2, entity.getTargetGroupUid());
                statement.bindLong(3, entity.getTargetUserUid());
                final int _tmp = entity.isGroup() ? 1 : 0;
                statement.bindLong(4, _tmp);
                final int _tmp_1 = entity.isDeletedByUser() ? 1 : 0;
                statement.bindLong(5, _tmp_1);
                final Long _tmp_2 = dateConverter.dateToTimestamp(entity.getDeletionDateTime());
                if (_tmp_2 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_2);
                }
                final int _tmp_3 = entity.isArchivedByUser() ? 1 : 0;
                statement.bindLong(7, _tmp_3);
                final Long _tmp_4 = dateConverter.dateToTimestamp(entity.getArchiveDateTime());
                if (_tmp_4 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_4);
                }
            }
        };
        deletionAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // Matches on uid alone, so handle() reports 1 when that row existed and 0 when it
                // did not.
                return "DELETE FROM `Conversation` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation entity) {
                statement.bindLong(1, entity.getUid());
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<Conversation>(database) {
            @Override
            public String createQuery() {
                // Rewrites every column, uid included, on the row matched by the WHERE uid. Both
                // uid values come from entity.getUid(), so the key itself stays the same. UPDATE
                // OR ABORT makes a constraint conflict throw instead of being ignored.
                return "UPDATE OR ABORT `Conversation` SET `uid` = ?,`targetGroupUid` = ?,`targetUserUid` = ?,`isGroup` = ?,`isDeletedByUser` = ?,`deletionDateTime` = ?,`isArchivedByUser` = ?,`archiveDateTime` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Conversation entity) {
                statement.bindLong(1, entity.getUid());
                statement.bindLong(2, entity.getTargetGroupUid());
                statement.bindLong(3, entity.getTargetUserUid());
                final int _tmp = entity.isGroup() ? 1 : 0;
                statement.bindLong(4, _tmp);
                final int _tmp_1 = entity.isDeletedByUser() ? 1 : 0;
                statement.bindLong(5, _tmp_1);
                final Long _tmp_2 = dateConverter.dateToTimestamp(entity.getDeletionDateTime());
                if (_tmp_2 == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindLong(6, _tmp_2);
                }
                final int _tmp_3 = entity.isArchivedByUser() ? 1 : 0;
                statement.bindLong(7, _tmp_3);
                final Long _tmp_4 = dateConverter.dateToTimestamp(entity.getArchiveDateTime());
                if (_tmp_4 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindLong(8, _tmp_4);
                }
                // Slot 9 is the WHERE uid. For an entity with uid 7 the statement ends as WHERE
                // uid = 7 and touches only that row, or no row if 7 is absent.
                statement.bindLong(9, entity.getUid());
            }
        };
        updateTargetUserUidStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Parameter 1 is the new targetUserUid and parameter 2 is the uid of the row to
                // change. updateTargetUserUid binds them in that order.
                final String _query = "UPDATE Conversation SET targetUserUid = ? WHERE uid = ?";
                return _query;
            }
        };
        deleteAllStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every Conversation row is removed whatever its flags or
                // targets.
                final String _query = "DELETE FROM Conversation";
                return _query;
            }
        };
        deleteByTargetUserStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every conversation whose targetUserUid equals the bound value, so one
                // call can delete several rows.
                final String _query = "DELETE FROM Conversation where targetUserUid = ?";
                return _query;
            }
        };
        deleteByTargetGroupStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Removes every conversation whose targetGroupUid equals the bound value. A value
                // that matches no row changes nothing.
                final String _query = "DELETE FROM Conversation where targetGroupUid = ?";
                return _query;
            }
        };
    }

    /**
     * Inserts one conversation in its own write transaction and returns its row id. Because the
     * adapter uses INSERT OR IGNORE, a conflicting row leaves the table unchanged and the returned
     * id is -1, the value SQLite's insert call reports when no row went in.
     */
    @Override
    public Object insertConversation(final Conversation conversation,
            final Continuation<? super Long> continuation) {
        // The true flag tells CoroutinesRoom that the callable needs a transaction context, and
        // the call is dispatched to match. The beginTransaction inside is what actually groups the
        // work.
        return CoroutinesRoom.execute(database, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                database.beginTransaction();
                try {
                    final Long _result = insertOrIgnoreAdapter.insertAndReturnId(conversation);
                    // Marks the transaction for commit only after the insert has returned. If the
                    // insert throws, this line is skipped and endTransaction in the finally rolls
                    // the work back.
                    database.setTransactionSuccessful();
                    return _result;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Inserts the whole list inside one transaction, so every row is committed together. Rows that
     * conflict are skipped one by one by OR IGNORE while the others are still written. An empty
     * list commits a transaction with no writes.
     */
    @Override
    public Object insertAll(final List<Conversation> conversation, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // The adapter binds and executes its INSERT once for each element, in list
                    // order, within the transaction opened above.
                    insertOrIgnoreAdapter.insert(conversation);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Updates the row whose uid matches conversation.getUid() and returns how many rows changed: 1
     * when such a row existed and 0 when none had that uid.
     */
    @Override
    public Object updateConversation(final Conversation conversation,
            final Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                database.beginTransaction();
                try {
                    // The count starts at 0 and adds handle()'s result. With a single entity the
                    // total is 0 or 1.
                    int _result = 0;
                    _result += updateAdapter.handle(conversation);
                    database.setTransactionSuccessful();
                    return _result;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Points one conversation at a different target user without rewriting its other columns. A
     * uid with no row changes nothing and the call still completes normally.
     */
    @Override
    public Object updateTargetUserUid(final long targetUserUid, final long uid,
            final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the shared statement, and binding here only sets its two
                // parameter values. The database work itself happens after beginTransaction.
                final SupportSQLiteStatement _stmt = updateTargetUserUidStatement.acquire();
                _stmt.bindLong(1, targetUserUid);
                _stmt.bindLong(2, uid);
                try {
                    database.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    // The outer finally gives the statement back even when the update throws, so
                    // later calls can acquire it again.
                    updateTargetUserUidStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    /**
     * Deletes the row whose uid matches the entity's uid and returns the number of rows removed, 0
     * or 1. Like the other writes, the delete runs in its own transaction.
     */
    @Override
    public Object deleteConversation(final Conversation conversation,
            final Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                database.beginTransaction();
                try {
                    int _result = 0;
                    // handle() binds only the uid, so a Conversation whose other fields differ
                    // from the stored row still deletes that row.
                    _result += deletionAdapter.handle(conversation);
                    database.setTransactionSuccessful();
                    return _result;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Removes every Conversation row in one write transaction. Nothing is returned to say how many
     * rows were removed.
     */
    @Override
    public Object deleteAll(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is taken before the transaction opens and, through the outer
                // finally, is given back after it closes, even on failure.
                final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                try {
                    database.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    deleteAllStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    /**
     * Counts every Conversation row. The false flag tells CoroutinesRoom that this single read
     * needs no transaction. count(*) always yields exactly one row, so the else branch returning 0
     * is only a fallback.
     */
    @Override
    public Object getConversationCount(final Continuation<? super Integer> continuation) {
        final String _sql = "select count(*) from Conversation";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The cancellation signal lets CoroutinesRoom abort the running query when the calling
        // coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // _statement is used once. The finally closes the cursor first, then passes
                // _statement to release().
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    if (_cursor.moveToFirst()) {
                        final Integer _result;
                        final int _tmp;
                        // Column 0 is the only column, the count itself. With 12 conversations
                        // stored this returns 12, and with an empty table it returns 0.
                        _tmp = _cursor.getInt(0);
                        _result = _tmp;
                        return _result;
                    } else {
                        return 0;
                    }
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Returns the first Conversation whose targetGroupUid and targetUserUid both match, or null
     * when none does. The query has no ORDER BY, so when several rows match, the order in which
     * SQLite returns them decides which one is kept.
     */
    @Override
    public Object findConversationByGroupAndUser(final long targetGroup, final long targetUser,
            final Continuation<? super Conversation> continuation) {
        final String _sql = "SELECT * FROM Conversation where targetGroupUid = ? AND targetUserUid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // Index 1 takes targetGroup and index 2 takes targetUser, following the order of the ?
        // markers in the WHERE clause.
        _statement.bindLong(_argIndex, targetGroup);
        _argIndex = 2;
        _statement.bindLong(_argIndex, targetUser);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<Conversation>() {
            @Override
            public Conversation call() throws Exception {
                final Cursor _cursor = DBUtil.query(database, _statement, false, null);
                try {
                    // Column positions are looked up by name once, before any row is read. A
                    // column missing from the result makes getColumnIndexOrThrow throw instead of
                    // reading the wrong position.
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                    final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                    final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                    final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                    final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                    final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                    final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                    final Conversation _result;
                    // Only the first row is read. On an empty cursor the column indices go unused
                    // and null is returned.
                    if (_cursor.moveToFirst()) {
                        final long _tmpUid;
                        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                        final long _tmpTargetGroupUid;
                        _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                        final long _tmpTargetUserUid;
                        _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                        final boolean _tmpIsGroup;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                        _tmpIsGroup = _tmp != 0;
                        final boolean _tmpIsDeletedByUser;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                        _tmpIsDeletedByUser = _tmp_1 != 0;
                        final Long _tmpDeletionDateTime;
                        // isNull is checked first, so an SQL NULL reaches fromTimestamp as a null
                        // Long instead of going through getLong.
                        if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                            _tmpDeletionDateTime = null;
                        } else {
                            _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                        }
                        final Date _tmpDeletionDateTime_1;
                        _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                        final boolean _tmpIsArchivedByUser;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                        _tmpIsArchivedByUser = _tmp_2 != 0;
                        final Long _tmpArchiveDateTime;
                        if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                            _tmpArchiveDateTime = null;
                        } else {
                            _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                        }
                        final Date _tmpArchiveDateTime_1;
                        _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                        // Constructor argument order is uid, targetGroupUid, targetUserUid,
                        // isGroup, isDeletedByUser, deletionDateTime, isArchivedByUser,
                        // archiveDateTime, the same order as the insert column list.
                        _result = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    /**
     * Blocking read of every Conversation row, with no relations loaded, in whatever order SQLite
     * returns them. An empty table gives an empty list, never null.
     */
    @Override
    public List<Conversation> getAllConversations() {
        final String _sql = "SELECT * FROM Conversation";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room checks here that this blocking call is not made from inside a suspending
        // transaction. If it is, this throws before any query runs.
        database.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
            final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
            final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
            final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
            final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
            final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
            final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
            final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
            // The initial capacity is the row count, so the list does not grow while it fills.
            // Zero rows give an empty list.
            final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
            // moveToNext from the starting position before the first row visits each row exactly
            // once.
            while (_cursor.moveToNext()) {
                final Conversation _item;
                final long _tmpUid;
                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                final long _tmpTargetGroupUid;
                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                final long _tmpTargetUserUid;
                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                final boolean _tmpIsGroup;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                _tmpIsGroup = _tmp != 0;
                final boolean _tmpIsDeletedByUser;
                final int _tmp_1;
                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                _tmpIsDeletedByUser = _tmp_1 != 0;
                final Long _tmpDeletionDateTime;
                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                    _tmpDeletionDateTime = null;
                } else {
                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                }
                final Date _tmpDeletionDateTime_1;
                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                final boolean _tmpIsArchivedByUser;
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                _tmpIsArchivedByUser = _tmp_2 != 0;
                final Long _tmpArchiveDateTime;
                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                    _tmpArchiveDateTime = null;
                } else {
                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                }
                final Date _tmpArchiveDateTime_1;
                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                _item = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Loads the ConversationDetails of the first conversation whose targetGroupUid equals
     * groupUid, or null when there is none. The unread count comes from a correlated subquery and
     * the display message from a LEFT JOIN on each conversation's latest message. The related rows
     * are then filled in by the fetch methods, all inside one transaction.
     */
    @Override
    public Object findConversationDetailsByGroup(final long groupUid,
            final Continuation<? super ConversationDetails> continuation) {
        // For each conversation row, unreadMessageCount is a scalar count(*), so it is 0, not
        // NULL, when nothing is unread. In the displayMessage subquery SQLite takes the bare M
        // columns from the row holding MAX(dateTime) within each inConversationUid group. With
        // messages at times 100 and 250 in one conversation, the row at 250 is the one joined.
        final String _sql = "\n"
                + "        SELECT * FROM \n"
                + "            (SELECT *, (SELECT count(*) FROM Message \n"
                + "                WHERE NOT isRead AND inConversationUid = Conversation.uid) \n"
                + "            AS unreadMessageCount FROM Conversation WHERE Conversation.targetGroupUid = ?) AS C\n"
                + "        LEFT JOIN \n"
                + "            (SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead, \n"
                + "                M.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms \n"
                + "                FROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime) \n"
                + "            AS displayMessage \n"
                + "        ON displayMessage.inConversationUid = C.uid\n"
                + "    ";
        // One argument: groupUid for the ? in the Conversation filter inside C.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, groupUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The true flag runs the read in a transaction context, and the explicit beginTransaction
        // below keeps the main query and the seven follow-up fetches inside one transaction.
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<ConversationDetails>() {
            @Override
            public ConversationDetails call() throws Exception {
                database.beginTransaction();
                try {
                    // This cursor is walked twice below: once to gather keys and once to build the
                    // result, after the fetch methods have run their own queries in between.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        // Indices cover both sides of the join: the eight Conversation columns,
                        // the computed unreadMessageCount and the ten displayMessage columns.
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        // Each map collects distinct keys with null values in the first pass. Its
                        // fetch method then replaces each null with the loaded row, and keys with
                        // no row stay mapped to null. Group and the target User are keyed by the
                        // conversation's own uids, the replied-to Message by replyMessageId,
                        // Attachment, Location and SystemMessage by messageId, and the sender User
                        // by senderUserUid.
                        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionUser_1 = new LongSparseArray<User>();
                        // First pass. A key seen on several rows is stored once, because put on an
                        // existing key only overwrites the null placeholder.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            // A NULL targetGroupUid adds no key, and the matching lookup in the
                            // second pass is skipped for that row too.
                            if (_tmpKey != null) {
                                _collectionGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                            // replyMessageId is a string key. A display message that replies to
                            // nothing has NULL here and adds no entry to _collectionMessage.
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                        // Entered only for a non-null messageId. A conversation whose LEFT JOIN
                        // found no message therefore adds nothing to the Attachment, Location and
                        // SystemMessage maps.
                        if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_3;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_3 = null;
                                } else {
                                    _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_4;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_4 = null;
                                } else {
                                    _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionLocation.put(_tmpKey_4, null);
                            }

                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_5;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_5 = null;
                                } else {
                                    _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            // The display message's senderUserUid goes into its own map, separate
                            // from the target User map, so fetchUsersList and fetchUsers each
                            // query only their own key set.
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                _collectionUser_1.put(_tmpKey_6, null);
                            }
                        }
                        // Puts the cursor back before the first row after the key-gathering pass.
                        // moveToFirst below repositions it anyway.
                        _cursor.moveToPosition(-1);
                        // The seven fetches run while this cursor stays open and inside the same
                        // transaction as the main query. Each fills its map in place, and an empty
                        // map returns at once without issuing a query.
                        fetchGroups(_collectionGroup);
                        fetchUsers(_collectionUser);
                        fetchMessages(_collectionMessage);
                        fetchAttachments(_collectionAttachment);
                        fetchLocations(_collectionLocation);
                        fetchSystemMessages(_collectionSystemMessage);
                        fetchUsersList(_collectionUser_1);
                        final ConversationDetails _result;
                        // Only the first row becomes the result. With two conversations in the
                        // same group the second is ignored, and since this query has no ORDER BY,
                        // which one comes first is not fixed.
                        if (_cursor.moveToFirst()) {
                            Conversation _tmpConversation;
                            // A Conversation is built unless all eight of its columns are NULL, so
                            // one non-null column is enough. A row with uid 5 and every other
                            // column NULL still yields a Conversation.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmpDeletionDateTime;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmpDeletionDateTime = null;
                                } else {
                                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime_1;
                                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_2 != 0;
                                final Long _tmpArchiveDateTime;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmpArchiveDateTime = null;
                                } else {
                                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime_1;
                                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                            } else {
                                _tmpConversation = null;
                            }
                            MessageDetails _tmpMessageDetails;
                            // MessageDetails is null only when every displayMessage column is
                            // NULL, which is the case when the LEFT JOIN found no message for this
                            // conversation. Any single non-null column is enough to build a
                            // Message from the row.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessage;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmpDateTime_1;
                                // dateTime here is the MAX(dateTime) alias from the subquery. It
                                // goes through fromTimestamp like the stored dates, with NULL
                                // passed on as null.
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmpDateTime_1 = null;
                                } else {
                                    _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_3 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_4 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_5;
                                _tmp_5 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_5 != 0;
                                // The Message constructor order differs from the SELECT order:
                                // messageId, inConversationUid, dateTime, body, state,
                                // replyMessageId, isIncoming, isRead, senderUserUid, isSms.
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpMessage_1;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                // Looks up the replied-to message loaded by fetchMessages. A reply
                                // id with no Message row, or a NULL reply id, gives null here.
                                _tmpMessage_1 = _collectionMessage.get(_tmpKey_7);
                                final Attachment _tmpAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                // Attachment, Location and SystemMessage share the messageId key.
                                // Each map holds at most one entity per message: the last row its
                                // fetch method read for that id.
                                _tmpAttachment = _collectionAttachment.get(_tmpKey_8);
                                final Location _tmpLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpLocation = _collectionLocation.get(_tmpKey_9);
                                final SystemMessage _tmpSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_10);
                                final User _tmpUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                // A NULL senderUserUid skips the lookup and leaves the sender User
                                // null. A uid with no User row also gives null, since
                                // fetchUsersList left it mapped to null.
                                if (_tmpKey_11 != null) {
                                    _tmpUser = _collectionUser_1.get(_tmpKey_11);
                                } else {
                                    _tmpUser = null;
                                }
                                _tmpMessageDetails = new MessageDetails(_tmpMessage,_tmpMessage_1,_tmpAttachment,_tmpLocation,_tmpSystemMessage,_tmpUser);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            // The Group is found by the row's targetGroupUid. A uid with no Group
                            // row was left mapped to null by fetchGroups, so the result carries a
                            // null Group.
                            Group _tmpGroup;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroup = null;
                            } else {
                                _tmpGroup = _collectionGroup.get(_cursor.getLong(_cursorIndexOfTargetGroupUid));
                            }
                            User _tmpUser_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUser_1 = null;
                            } else {
                                _tmpUser_1 = _collectionUser.get(_cursor.getLong(_cursorIndexOfTargetUserUid));
                            }
                            // Here unreadMessageCount is always a number, because the correlated
                            // count(*) yields 0 rather than NULL when no message is unread.
                            _result = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser_1,_tmpMessageDetails,_cursor.getInt(_cursorIndexOfUnreadMessageCount));
                        } else {
                            _result = null;
                        }
                        // Reached only after the result is fully built. Any exception skips it and
                        // goes straight to the finally blocks, which close the cursor, call release() on
                        // the statement and then i().
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Loads the details of the conversation with this uid, or null when no such row exists. Unlike
     * the group variant, the unread count comes from a LEFT JOINed grouped subquery limited to the
     * same uid, and the result is read from the first row of a dateTime DESC ordering.
     */
    @Override
    public Object findConversationDetailsByUid(final long uid,
            final Continuation<? super ConversationDetails> continuation) {
        // The uid is used twice, once for C and once inside the unread subquery. When nothing in
        // that conversation is unread the subquery has no row, so unreadMessageCount is NULL on
        // the joined row. The alias unreadCountConversationUid keeps the subquery's conversation
        // column from clashing with displayMessage.inConversationUid in the joined result.
        final String _sql = "\n"
                + "        SELECT * FROM (SELECT * FROM Conversation WHERE uid = ?) AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead AND inConversationUid = ? GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // Two arguments, both uid: index 1 for Conversation WHERE uid = ? and index 2 for the
        // unread subquery's inConversationUid = ?.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<ConversationDetails>() {
            @Override
            public ConversationDetails call() throws Exception {
                database.beginTransaction();
                try {
                    // In this join unreadMessageCount comes after the message columns, but every
                    // index is found by name, so its position in the row does not matter.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        // Same seven key maps as in findConversationDetailsByGroup, created fresh
                        // on each call so nothing carries over from one call to the next.
                        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionUser_1 = new LongSparseArray<User>();
                        // The key pass walks every row even though the query filters to one uid,
                        // so any extra row still adds its keys.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                _collectionGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                        // A conversation with no messages has a NULL messageId here, so none of
                        // the three message-keyed maps gets an entry and their fetches return
                        // without a query.
                        if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_3;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_3 = null;
                                } else {
                                    _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_4;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_4 = null;
                                } else {
                                    _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionLocation.put(_tmpKey_4, null);
                            }

                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_5;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_5 = null;
                                } else {
                                    _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                _collectionUser_1.put(_tmpKey_6, null);
                            }
                        }
                        // Puts the cursor back before the first row. The result below is read with
                        // moveToFirst.
                        _cursor.moveToPosition(-1);
                        // Each fetch reads and fills only its own map, so they do not depend on
                        // one another and their order does not change the result.
                        fetchGroups(_collectionGroup);
                        fetchUsers(_collectionUser);
                        fetchMessages(_collectionMessage);
                        fetchAttachments(_collectionAttachment);
                        fetchLocations(_collectionLocation);
                        fetchSystemMessages(_collectionSystemMessage);
                        fetchUsersList(_collectionUser_1);
                        final ConversationDetails _result;
                        // moveToFirst returns false on an empty cursor, which happens when no
                        // conversation has this uid. The method then returns null.
                        if (_cursor.moveToFirst()) {
                            Conversation _tmpConversation;
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmpDeletionDateTime;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmpDeletionDateTime = null;
                                } else {
                                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime_1;
                                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_2 != 0;
                                final Long _tmpArchiveDateTime;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmpArchiveDateTime = null;
                                } else {
                                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime_1;
                                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                            } else {
                                _tmpConversation = null;
                            }
                            MessageDetails _tmpMessageDetails;
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessage;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmpDateTime_1;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmpDateTime_1 = null;
                                } else {
                                    _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_3 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_4 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_5;
                                _tmp_5 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_5 != 0;
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpMessage_1;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                _tmpMessage_1 = _collectionMessage.get(_tmpKey_7);
                                final Attachment _tmpAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpAttachment = _collectionAttachment.get(_tmpKey_8);
                                final Location _tmpLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpLocation = _collectionLocation.get(_tmpKey_9);
                                final SystemMessage _tmpSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_10);
                                final User _tmpUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    _tmpUser = _collectionUser_1.get(_tmpKey_11);
                                } else {
                                    _tmpUser = null;
                                }
                                // Combines the row's own message with the replied-to message,
                                // attachment, location, system message and sender looked up from
                                // the filled maps. Any of the looked-up parts can be null while
                                // the Message itself is not.
                                _tmpMessageDetails = new MessageDetails(_tmpMessage,_tmpMessage_1,_tmpAttachment,_tmpLocation,_tmpSystemMessage,_tmpUser);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            Group _tmpGroup;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroup = null;
                            } else {
                                _tmpGroup = _collectionGroup.get(_cursor.getLong(_cursorIndexOfTargetGroupUid));
                            }
                            User _tmpUser_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUser_1 = null;
                            } else {
                                _tmpUser_1 = _collectionUser.get(_cursor.getLong(_cursorIndexOfTargetUserUid));
                            }
                            // unreadMessageCount comes from the joined unread subquery. For a
                            // conversation with 3 unread messages the column holds 3.
                            _result = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser_1,_tmpMessageDetails,_cursor.getInt(_cursorIndexOfUnreadMessageCount));
                        } else {
                            _result = null;
                        }
                        // Nothing was written, yet the transaction is still marked successful, so
                        // endTransaction commits rather than rolls back.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Finds the conversation linked to userUid through MultiUserConversation and loads its
     * details, or returns null when the user has no such link.
     */
    @Override
    public Object findConversationDetailsByUser(final long userUid,
            final Continuation<? super ConversationDetails> continuation) {
        // The inner SELECT conversationUid is a scalar subquery. If the user appears in several
        // MultiUserConversation rows SQLite uses the first one it returns, and if none match it
        // yields NULL, which equals no uid, so C is empty. The unread count is the same correlated
        // count(*) as in the group variant, so it is 0 when nothing is unread.
        final String _sql = "\n"
                + "        SELECT * FROM \n"
                + "            (SELECT *, (SELECT count(*) FROM Message \n"
                + "                WHERE NOT isRead AND inConversationUid = Conversation.uid) \n"
                + "            AS unreadMessageCount FROM Conversation \n"
                + "            WHERE Conversation.uid = (SELECT conversationUid from MultiUserConversation where userUid = ?)) AS C\n"
                + "        LEFT JOIN \n"
                + "            (SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead, \n"
                + "                M.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms \n"
                + "                FROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime) \n"
                + "            AS displayMessage \n"
                + "        ON displayMessage.inConversationUid = C.uid\n"
                + "        ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Only one ? marker: userUid inside the MultiUserConversation subquery.
        _statement.bindLong(_argIndex, userUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<ConversationDetails>() {
            @Override
            public ConversationDetails call() throws Exception {
                database.beginTransaction();
                try {
                    // The column layout matches findConversationDetailsByGroup, with
                    // unreadMessageCount right after the Conversation columns.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionUser_1 = new LongSparseArray<User>();
                        // Gathers keys from every row. C matches rows with the single uid the
                        // subquery returned, and displayMessage has one row per conversation.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                _collectionGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                        if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_3;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_3 = null;
                                } else {
                                    _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_4;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_4 = null;
                                } else {
                                    _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionLocation.put(_tmpKey_4, null);
                            }

                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_5;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_5 = null;
                                } else {
                                    _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                _collectionUser_1.put(_tmpKey_6, null);
                            }
                        }
                        // Puts the cursor back before the first row once the key pass is done.
                        _cursor.moveToPosition(-1);
                        // Group and target-user fetches see the keys from this conversation only.
                        // An empty map, such as when targetGroupUid was NULL, makes the fetch
                        // return without a query.
                        fetchGroups(_collectionGroup);
                        fetchUsers(_collectionUser);
                        fetchMessages(_collectionMessage);
                        fetchAttachments(_collectionAttachment);
                        fetchLocations(_collectionLocation);
                        fetchSystemMessages(_collectionSystemMessage);
                        fetchUsersList(_collectionUser_1);
                        final ConversationDetails _result;
                        // Only the first row is turned into a result, and an empty cursor, meaning
                        // the user is linked to no conversation, gives null.
                        if (_cursor.moveToFirst()) {
                            Conversation _tmpConversation;
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmpDeletionDateTime;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmpDeletionDateTime = null;
                                } else {
                                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime_1;
                                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_2 != 0;
                                final Long _tmpArchiveDateTime;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmpArchiveDateTime = null;
                                } else {
                                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime_1;
                                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                            } else {
                                _tmpConversation = null;
                            }
                            MessageDetails _tmpMessageDetails;
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessage;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmpDateTime_1;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmpDateTime_1 = null;
                                } else {
                                    _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_3 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_4 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_5;
                                _tmp_5 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_5 != 0;
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpMessage_1;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                _tmpMessage_1 = _collectionMessage.get(_tmpKey_7);
                                final Attachment _tmpAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpAttachment = _collectionAttachment.get(_tmpKey_8);
                                final Location _tmpLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpLocation = _collectionLocation.get(_tmpKey_9);
                                final SystemMessage _tmpSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_10);
                                final User _tmpUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    _tmpUser = _collectionUser_1.get(_tmpKey_11);
                                } else {
                                    _tmpUser = null;
                                }
                                // Built only when the LEFT JOIN found a latest message. For a
                                // conversation with no messages this stays null while the
                                // Conversation part is still filled in.
                                _tmpMessageDetails = new MessageDetails(_tmpMessage,_tmpMessage_1,_tmpAttachment,_tmpLocation,_tmpSystemMessage,_tmpUser);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            Group _tmpGroup;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroup = null;
                            } else {
                                _tmpGroup = _collectionGroup.get(_cursor.getLong(_cursorIndexOfTargetGroupUid));
                            }
                            User _tmpUser_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUser_1 = null;
                            } else {
                                _tmpUser_1 = _collectionUser.get(_cursor.getLong(_cursorIndexOfTargetUserUid));
                            }
                            // The count passed here is the correlated count(*), 0 when every
                            // message of the conversation is read.
                            _result = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser_1,_tmpMessageDetails,_cursor.getInt(_cursorIndexOfUnreadMessageCount));
                        } else {
                            _result = null;
                        }
                        // The transaction is committed even though it only read, closing the scope
                        // that held the main query and all seven fetches together.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Returns ConversationDetails for every conversation, newest display message first. SQLite
     * sorts NULL below every other value, so conversations without messages have a NULL dateTime
     * and land at the end of this DESC order. Latest messages at 300 and 120 plus one conversation
     * without messages come out as 300, then 120, then the empty one.
     */
    @Override
    public Object getAllConversationDetails(
            final Continuation<? super List<ConversationDetails>> continuation) {
        // The unread subquery here has no uid filter. It counts unread messages for every
        // conversation at once, grouped by inConversationUid, and the LEFT JOIN attaches each
        // count to its conversation. A conversation with no unread messages has no group, so its
        // unreadMessageCount column is NULL.
        final String _sql = "\n"
                + "        SELECT * FROM Conversation AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // No bound arguments. observeAllConversationDetails uses the same query text.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(database, true, _cancellationSignal, new Callable<List<ConversationDetails>>() {
            @Override
            public List<ConversationDetails> call() throws Exception {
                database.beginTransaction();
                try {
                    // One cursor over all conversations, walked twice: once for keys and once to
                    // build each list element.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        // Keys from all rows share these maps, so a Group or User referenced by
                        // several conversations is queried once. With 2500 conversations and 1200
                        // distinct target users, fetchUsers receives 1200 keys and, being over
                        // 999, splits them into chunks.
                        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionUser_1 = new LongSparseArray<User>();
                        // First pass over all rows, collecting relation keys only. No result
                        // objects are built yet.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                _collectionGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                        if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_3;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_3 = null;
                                } else {
                                    _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_4;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_4 = null;
                                } else {
                                    _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionLocation.put(_tmpKey_4, null);
                            }

                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_5;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_5 = null;
                                } else {
                                    _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                _collectionUser_1.put(_tmpKey_6, null);
                            }
                        }
                        // Needed here: the second loop uses moveToNext, and without this rewind
                        // the cursor would still sit past the last row and the loop would read
                        // nothing.
                        _cursor.moveToPosition(-1);
                        fetchGroups(_collectionGroup);
                        fetchUsers(_collectionUser);
                        fetchMessages(_collectionMessage);
                        fetchAttachments(_collectionAttachment);
                        fetchLocations(_collectionLocation);
                        fetchSystemMessages(_collectionSystemMessage);
                        fetchUsersList(_collectionUser_1);
                        // getCount sizes the list at one slot per row, and each row yields exactly
                        // one ConversationDetails.
                        final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
                        // Second pass over the same rows, in the DESC order the query produced.
                        while (_cursor.moveToNext()) {
                            final ConversationDetails _item;
                            Conversation _tmpConversation;
                            // The Conversation is null only if all eight conversation columns are
                            // NULL. Otherwise it is built from this row.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmpDeletionDateTime;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmpDeletionDateTime = null;
                                } else {
                                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime_1;
                                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_2 != 0;
                                final Long _tmpArchiveDateTime;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmpArchiveDateTime = null;
                                } else {
                                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime_1;
                                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                            } else {
                                _tmpConversation = null;
                            }
                            MessageDetails _tmpMessageDetails;
                            // The message part exists only for rows where the LEFT JOIN found a
                            // latest message. A conversation with no messages gets a null
                            // MessageDetails while still appearing in the list.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessage;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmpDateTime_1;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmpDateTime_1 = null;
                                } else {
                                    _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_3 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_4 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_5;
                                _tmp_5 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_5 != 0;
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpMessage_1;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                // The reply lookup uses the map filled from all rows' reply ids,
                                // so several conversations replying to the same message share one
                                // loaded Message.
                                _tmpMessage_1 = _collectionMessage.get(_tmpKey_7);
                                final Attachment _tmpAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpAttachment = _collectionAttachment.get(_tmpKey_8);
                                final Location _tmpLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpLocation = _collectionLocation.get(_tmpKey_9);
                                final SystemMessage _tmpSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_10);
                                final User _tmpUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    _tmpUser = _collectionUser_1.get(_tmpKey_11);
                                } else {
                                    _tmpUser = null;
                                }
                                _tmpMessageDetails = new MessageDetails(_tmpMessage,_tmpMessage_1,_tmpAttachment,_tmpLocation,_tmpSystemMessage,_tmpUser);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            Group _tmpGroup;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroup = null;
                            } else {
                                // Group lookup by the row's targetGroupUid in the shared map. Two
                                // conversations in one group get the same Group instance.
                                _tmpGroup = _collectionGroup.get(_cursor.getLong(_cursorIndexOfTargetGroupUid));
                            }
                            User _tmpUser_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUser_1 = null;
                            } else {
                                _tmpUser_1 = _collectionUser.get(_cursor.getLong(_cursorIndexOfTargetUserUid));
                            }
                        // One ConversationDetails per cursor row, appended in cursor order, so
                        // _result keeps the newest-first ordering.
                        _item = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser_1,_tmpMessageDetails,_cursor.getInt(_cursorIndexOfUnreadMessageCount));
                        _result.add(_item);
                        }
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                        _statement.release();
                    }
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Same query and assembly as getAllConversationDetails, exposed as LiveData. Room's
     * invalidation tracker reruns call() whenever any of the seven listed tables changes. The
     * statement is created once here and reused by every rerun.
     */
    @Override
    public LiveData<List<ConversationDetails>> observeAllConversationDetails() {
        final String _sql = "\n"
                + "        SELECT * FROM Conversation AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table list covers Conversation and every table the query and fetch methods read, so
        // an edit to, for example, an Attachment row also refreshes the list. The true flag makes
        // each rerun happen in a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"Group","User","Message","Attachment","Location","SystemMessage","Conversation"}, true, new Callable<List<ConversationDetails>>() {
            @Override
            public List<ConversationDetails> call() throws Exception {
                // Each rerun opens its own transaction around the main query and the seven
                // fetches.
                database.beginTransaction();
                    try {
                        final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                        try {
                            final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                            final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                            final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                            final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                            final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                            final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                            final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                            final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                            final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                            final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                            final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                            final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                            final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                            final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                            final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                            final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                            final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                            final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                            final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                            // New maps on every run, so a rerun never sees entities loaded by an
                            // earlier run.
                            final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                            final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                            final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                            final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                            final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                            final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                            final LongSparseArray<User> _collectionUser_1 = new LongSparseArray<User>();
                            // Key pass over all rows, as in getAllConversationDetails.
                            while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                _collectionGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                        if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_3;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_3 = null;
                                } else {
                                    _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_4;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_4 = null;
                                } else {
                                    _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionLocation.put(_tmpKey_4, null);
                            }

                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_5;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_5 = null;
                                } else {
                                    _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                _collectionUser_1.put(_tmpKey_6, null);
                            }
                        }
                        // Required for the moveToNext loop below, which would otherwise start past
                        // the last row and produce an empty list.
                        _cursor.moveToPosition(-1);
                        // Fetches run within this run's transaction. Their results live only in
                        // this run's maps.
                        fetchGroups(_collectionGroup);
                        fetchUsers(_collectionUser);
                        fetchMessages(_collectionMessage);
                        fetchAttachments(_collectionAttachment);
                        fetchLocations(_collectionLocation);
                        fetchSystemMessages(_collectionSystemMessage);
                        fetchUsersList(_collectionUser_1);
                        // Sized to the row count. An empty Conversation table gives an empty list,
                        // not null.
                        final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
                        // Second pass in newest-first order, building one element per row.
                        while (_cursor.moveToNext()) {
                            final ConversationDetails _item;
                            Conversation _tmpConversation;
                            // Same all-NULL rule as elsewhere: one non-null conversation column is
                            // enough to build the Conversation.
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmpDeletionDateTime;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmpDeletionDateTime = null;
                                } else {
                                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime_1;
                                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_2 != 0;
                                final Long _tmpArchiveDateTime;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmpArchiveDateTime = null;
                                } else {
                                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime_1;
                                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                            } else {
                                _tmpConversation = null;
                            }
                            MessageDetails _tmpMessageDetails;
                            // A null MessageDetails marks a conversation whose LEFT JOIN found no
                            // message. Such rows sort last in the DESC order.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessage;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmpDateTime_1;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmpDateTime_1 = null;
                                } else {
                                    _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_3 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_4 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_5;
                                _tmp_5 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_5 != 0;
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpMessage_1;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                _tmpMessage_1 = _collectionMessage.get(_tmpKey_7);
                                final Attachment _tmpAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpAttachment = _collectionAttachment.get(_tmpKey_8);
                                final Location _tmpLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpLocation = _collectionLocation.get(_tmpKey_9);
                                final SystemMessage _tmpSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_10);
                                final User _tmpUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    _tmpUser = _collectionUser_1.get(_tmpKey_11);
                                } else {
                                    _tmpUser = null;
                                }
                                _tmpMessageDetails = new MessageDetails(_tmpMessage,_tmpMessage_1,_tmpAttachment,_tmpLocation,_tmpSystemMessage,_tmpUser);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            Group _tmpGroup;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroup = null;
                            } else {
                                _tmpGroup = _collectionGroup.get(_cursor.getLong(_cursorIndexOfTargetGroupUid));
                            }
                            User _tmpUser_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUser_1 = null;
                            } else {
                                _tmpUser_1 = _collectionUser.get(_cursor.getLong(_cursorIndexOfTargetUserUid));
                            }
                        // Appended in cursor order, so the emitted list keeps the query's
                        // ordering.
                        _item = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser_1,_tmpMessageDetails,_cursor.getInt(_cursorIndexOfUnreadMessageCount));
                        _result.add(_item);
                        }
                        // Commits the read-only transaction before the cursor is closed by the
                        // finally below.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        // Only the cursor is closed on each run. _statement is not passed to release()
                        // here, so it stays usable if call() runs again.
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            // finalize runs when the garbage collector reclaims this callable, and that is the
            // only point where the statement is released. When that happens is up to the
            // collector.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * LiveData form of findConversationDetailsByUid. The uid is bound twice, once, before the
     * LiveData is created, and every change in the seven tables reruns the query and emits fresh
     * ConversationDetails, or null once the conversation no longer exists.
     */
    @Override
    public LiveData<ConversationDetails> observeConversationDetails(final long uid) {
        final String _sql = "\n"
                + "        SELECT * FROM (SELECT * FROM Conversation WHERE uid = ?) AS C\n"
                + "    \tLEFT JOIN\n"
                + "        \t(SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "            \tM.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            \tFROM Message AS M GROUP BY M.inConversationUid ORDER BY dateTime)\n"
                + "        \tAS displayMessage\n"
                + "    \tON displayMessage.inConversationUid = C.uid\t \n"
                + "       \tLEFT JOIN\n"
                + "       \t    (SELECT inConversationUid as unreadCountConversationUid,count(*)as unreadMessageCount FROM Message WHERE NOT isRead AND inConversationUid = ? GROUP BY inConversationUid)\n"
                + "    \tON C.uid = unreadCountConversationUid\n"
                + "    \tOrder by displayMessage.dateTime DESC\n"
                + "            ";
        // Two arguments, both set to uid and never rebound, so every rerun queries the same
        // conversation.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, uid);
        _argIndex = 2;
        _statement.bindLong(_argIndex, uid);
        // Same seven watched tables as observeAllConversationDetails. A change to any
        // conversation, not only this uid, triggers a rerun that re-reads this one.
        return database.getInvalidationTracker().createLiveData(new String[]{"Group","User","Message","Attachment","Location","SystemMessage","Conversation"}, true, new Callable<ConversationDetails>() {
            @Override
            public ConversationDetails call() throws Exception {
                database.beginTransaction();
                try {
                    // The statement bound above is reused on each run. Only this cursor is new
                    // each time.
                    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
                    try {
                        final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                        final int _cursorIndexOfTargetGroupUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetGroupUid");
                        final int _cursorIndexOfTargetUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "targetUserUid");
                        final int _cursorIndexOfIsGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "isGroup");
                        final int _cursorIndexOfIsDeletedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isDeletedByUser");
                        final int _cursorIndexOfDeletionDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionDateTime");
                        final int _cursorIndexOfIsArchivedByUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isArchivedByUser");
                        final int _cursorIndexOfArchiveDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "archiveDateTime");
                        final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
                        final int _cursorIndexOfDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "dateTime");
                        final int _cursorIndexOfInConversationUid = CursorUtil.getColumnIndexOrThrow(_cursor, "inConversationUid");
                        final int _cursorIndexOfBody = CursorUtil.getColumnIndexOrThrow(_cursor, "body");
                        final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
                        final int _cursorIndexOfSenderUserUid = CursorUtil.getColumnIndexOrThrow(_cursor, "senderUserUid");
                        final int _cursorIndexOfIsIncoming = CursorUtil.getColumnIndexOrThrow(_cursor, "isIncoming");
                        final int _cursorIndexOfReplyMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "replyMessageId");
                        final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
                        final int _cursorIndexOfIsSms = CursorUtil.getColumnIndexOrThrow(_cursor, "isSms");
                        final int _cursorIndexOfUnreadMessageCount = CursorUtil.getColumnIndexOrThrow(_cursor, "unreadMessageCount");
                        // Fresh maps for every rerun, filled only with this conversation's keys.
                        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionUser_1 = new LongSparseArray<User>();
                        // Key pass. For a single conversation each map gets at most one key per
                        // row.
                        while (_cursor.moveToNext()) {
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                _collectionGroup.put(_tmpKey, null);
                            }
                            final Long _tmpKey_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpKey_1 = null;
                            } else {
                                _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpKey_1 != null) {
                                _collectionUser.put(_tmpKey_1, null);
                            }
                            final String _tmpKey_2;
                            if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                _tmpKey_2 = null;
                            } else {
                                _tmpKey_2 = _cursor.getString(_cursorIndexOfReplyMessageId);
                            }
                            if (_tmpKey_2 != null) {
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                        if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_3;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_3 = null;
                                } else {
                                    _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_4;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_4 = null;
                                } else {
                                    _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionLocation.put(_tmpKey_4, null);
                            }

                            if (!_cursor.isNull(_cursorIndexOfMessageId)) {
                                final String _tmpKey_5;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_5 = null;
                                } else {
                                    _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_6;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_6 = null;
                            } else {
                                _tmpKey_6 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_6 != null) {
                                _collectionUser_1.put(_tmpKey_6, null);
                            }
                        }
                        // Puts the cursor back before the first row. The result is read with
                        // moveToFirst below.
                        _cursor.moveToPosition(-1);
                        fetchGroups(_collectionGroup);
                        fetchUsers(_collectionUser);
                        fetchMessages(_collectionMessage);
                        fetchAttachments(_collectionAttachment);
                        fetchLocations(_collectionLocation);
                        fetchSystemMessages(_collectionSystemMessage);
                        fetchUsersList(_collectionUser_1);
                        final ConversationDetails _result;
                        // After the conversation is deleted the cursor is empty and null is
                        // emitted to observers.
                        if (_cursor.moveToFirst()) {
                            Conversation _tmpConversation;
                            if (!(_cursor.isNull(_cursorIndexOfUid) && _cursor.isNull(_cursorIndexOfTargetGroupUid) && _cursor.isNull(_cursorIndexOfTargetUserUid) && _cursor.isNull(_cursorIndexOfIsGroup) && _cursor.isNull(_cursorIndexOfIsDeletedByUser) && _cursor.isNull(_cursorIndexOfDeletionDateTime) && _cursor.isNull(_cursorIndexOfIsArchivedByUser) && _cursor.isNull(_cursorIndexOfArchiveDateTime))) {
                                final long _tmpUid;
                                _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                                final long _tmpTargetGroupUid;
                                _tmpTargetGroupUid = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                                final long _tmpTargetUserUid;
                                _tmpTargetUserUid = _cursor.getLong(_cursorIndexOfTargetUserUid);
                                final boolean _tmpIsGroup;
                                final int _tmp;
                                _tmp = _cursor.getInt(_cursorIndexOfIsGroup);
                                _tmpIsGroup = _tmp != 0;
                                final boolean _tmpIsDeletedByUser;
                                final int _tmp_1;
                                _tmp_1 = _cursor.getInt(_cursorIndexOfIsDeletedByUser);
                                _tmpIsDeletedByUser = _tmp_1 != 0;
                                final Long _tmpDeletionDateTime;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmpDeletionDateTime = null;
                                } else {
                                    _tmpDeletionDateTime = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime_1;
                                _tmpDeletionDateTime_1 = dateConverter.fromTimestamp(_tmpDeletionDateTime);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_2;
                                _tmp_2 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_2 != 0;
                                final Long _tmpArchiveDateTime;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmpArchiveDateTime = null;
                                } else {
                                    _tmpArchiveDateTime = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime_1;
                                _tmpArchiveDateTime_1 = dateConverter.fromTimestamp(_tmpArchiveDateTime);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime_1,_tmpIsArchivedByUser,_tmpArchiveDateTime_1);
                            } else {
                                _tmpConversation = null;
                            }
                            MessageDetails _tmpMessageDetails;
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessage;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmpDateTime_1;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmpDateTime_1 = null;
                                } else {
                                    _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_3 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_4;
                                _tmp_4 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_4 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_5;
                                _tmp_5 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_5 != 0;
                                _tmpMessage = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpMessage_1;
                                final String _tmpKey_7;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_7 = null;
                                } else {
                                    _tmpKey_7 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                _tmpMessage_1 = _collectionMessage.get(_tmpKey_7);
                                final Attachment _tmpAttachment;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpAttachment = _collectionAttachment.get(_tmpKey_8);
                                final Location _tmpLocation;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpLocation = _collectionLocation.get(_tmpKey_9);
                                final SystemMessage _tmpSystemMessage;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                _tmpSystemMessage = _collectionSystemMessage.get(_tmpKey_10);
                                final User _tmpUser;
                                final Long _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_11 != null) {
                                    _tmpUser = _collectionUser_1.get(_tmpKey_11);
                                } else {
                                    _tmpUser = null;
                                }
                                _tmpMessageDetails = new MessageDetails(_tmpMessage,_tmpMessage_1,_tmpAttachment,_tmpLocation,_tmpSystemMessage,_tmpUser);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            Group _tmpGroup;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroup = null;
                            } else {
                                _tmpGroup = _collectionGroup.get(_cursor.getLong(_cursorIndexOfTargetGroupUid));
                            }
                            User _tmpUser_1;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUser_1 = null;
                            } else {
                                _tmpUser_1 = _collectionUser.get(_cursor.getLong(_cursorIndexOfTargetUserUid));
                            }
                            // The count is NULL in the joined row when nothing is unread, since
                            // the unread subquery then has no row for this uid.
                            _result = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser_1,_tmpMessageDetails,_cursor.getInt(_cursorIndexOfUnreadMessageCount));
                        } else {
                            _result = null;
                        }
                        // Commits the read so that endTransaction, in the outer finally, closes it
                        // normally.
                        database.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    database.endTransaction();
                }
            }

            // As in observeAllConversationDetails, release() for _statement waits for finalize.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Fills _map with the Attachment rows whose inMessageId is one of its keys. Keys are bound as
     * strings into one IN list. Rows for keys not in the map are skipped, and keys with no row
     * keep their null value. When several attachments share an inMessageId, each put overwrites
     * the last, so the map ends with the final row the cursor returned for that key.
     */
    public final void fetchAttachments(final ArrayMap<String, Attachment> _map) {
        Set<String> __mapKeySet = _map.keySet();
        // An empty key set returns at once, so no query is issued.
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (_map.size() > 999) {
            // 999 matches SQLite's long-standing default cap on ? parameters per statement: 999
            // keys fit in one IN list, 1000 do not. Larger maps go through RelationUtil.recursiveFetchArrayMap, with this method
            // called on each chunk it passes.
            RelationUtil.recursiveFetchArrayMap(_map, false, (__chunk) -> {
                        // Each chunk re-enters this method and, being small enough, takes the
                        // single-query path below.
                        fetchAttachments(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Columns are listed explicitly, so the fixed indices 0 to 5 below match this order.
        _stringBuilder.append("SELECT `inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType` FROM `Attachment` WHERE `inMessageId` IN (");
        final int _inputSize = __mapKeySet.size();
        // appendPlaceholders writes one ? per key, separated by commas. For 3 keys the text ends
        // in IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // No parameters come before the IN list, so the argument count equals the key count.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in key-set iteration order, starting at index 1. Order does not matter
        // for IN.
        for (String _item : __mapKeySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        // Runs inside whatever transaction the caller holds. This method opens none itself.
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // The key column is found by name. If the result has no inMessageId column, the method
            // returns with the map unchanged, and the finally still closes the cursor.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            // The fixed indices mirror the SELECT list. inMessageId sits at 0, the same column
            // _itemKeyIndex names.
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfSize = 2;
            final int _cursorIndexOfName = 3;
            final int _cursorIndexOfFileType = 4;
            final int _cursorIndexOfAttachmentType = 5;
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_itemKeyIndex);
                // Stores only rows whose key this map asked for.
                if (_map.containsKey(_tmpKey)) {
                    final Attachment _item_1;
                    final String _tmpInMessageId;
                    _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    final String _tmpId;
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                    final long _tmpSize;
                    _tmpSize = _cursor.getLong(_cursorIndexOfSize);
                    final String _tmpName;
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                    final String _tmpFileType;
                    _tmpFileType = _cursor.getString(_cursorIndexOfFileType);
                    final int _tmpAttachmentType;
                    _tmpAttachmentType = _cursor.getInt(_cursorIndexOfAttachmentType);
                    // The Attachment constructor takes inMessageId, id, size, name, fileType and
                    // attachmentType, in the same order as the SELECT.
                    _item_1 = new Attachment(_tmpInMessageId,_tmpId,_tmpSize,_tmpName,_tmpFileType,_tmpAttachmentType);
                    // Replaces the null placeholder. A second row with the same inMessageId
                    // overwrites the first.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Loads Group rows by uid for the keys in _map. When _map.isEmpty() is true, the method returns
     * before building any query.
     */
    public final void fetchGroups(final LongSparseArray<Group> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (_map.size() > 999) {
            // Same 999-key cap as fetchAttachments; larger maps go through RelationUtil.recursiveFetchLongSparseArray, with this method
            // called on each chunk.
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (__chunk) -> {
                        // Each chunk comes back through fetchGroups, small enough for one IN
                        // query.
                        fetchGroups(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The table name is quoted with backticks because Group is an SQL keyword. The fixed
        // indices 0 to 5 below follow this column order.
        _stringBuilder.append("SELECT `uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type` FROM `Group` WHERE `uid` IN (");
        // _inputSize is _map.size(), the same count the IN list and the binding loop below use. They
        // must agree: size() of 4 means markers 1 to 4.
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // keyAt(i) walks the LongSparseArray keys in ascending order, so keys 9, 4 and 12 are
        // bound as 4, 9 and 12 at indices 1 to 3.
        for (int i = 0; i < _map.size(); i++) {
            _stmt.bindLong(_argIndex, _map.keyAt(i));
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // The key column is found by name, and if it is absent the method leaves every Group
            // value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfName = 2;
            final int _cursorIndexOfServerName = 3;
            final int _cursorIndexOfIsExternalPartyGroupChat = 4;
            final int _cursorIndexOfType = 5;
            // Keys missing from the Group table produce no row, so their entries stay null for the
            // callers' lookups.
            while (_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Only uids that were requested are stored.
                if (_map.containsKey(_tmpKey)) {
                    final Group _item_1;
                    final long _tmpUid;
                    _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                    final String _tmpId;
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                    final String _tmpName;
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                    final String _tmpServerName;
                    _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
                    final boolean _tmpIsExternalPartyGroupChat;
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfIsExternalPartyGroupChat);
                    // isExternalPartyGroupChat is stored as an integer, and any nonzero value
                    // reads as true.
                    _tmpIsExternalPartyGroupChat = _tmp != 0;
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    // The Group constructor follows the SELECT order: uid, id, name, serverName,
                    // isExternalPartyGroupChat, type.
                    _item_1 = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                    // Replaces the null placeholder for this uid. uid is the only key, so each uid
                    // receives one Group.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills _map with Location rows keyed by inMessageId, using the same empty check, chunking and
     * single IN query as fetchAttachments. When several rows share an inMessageId, the last one
     * read is kept.
     */
    public final void fetchLocations(final ArrayMap<String, Location> _map) {
        Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (_map.size() > 999) {
            // Chunks re-enter fetchLocations and are each handled by one IN query.
            RelationUtil.recursiveFetchArrayMap(_map, false, (__chunk) -> {
                        fetchLocations(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Four columns, read by the fixed indices 0 to 3 below.
        _stringBuilder.append("SELECT `inMessageId`,`isLive`,`latitude`,`longitude` FROM `Location` WHERE `inMessageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // The key column is found by name. If it is missing the method returns and the map
            // keeps its nulls.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfIsLive = 1;
            final int _cursorIndexOfLatitude = 2;
            final int _cursorIndexOfLongitude = 3;
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_itemKeyIndex);
                // Only requested message ids are stored.
                if (_map.containsKey(_tmpKey)) {
                    final Location _item_1;
                    final String _tmpInMessageId;
                    _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    final String _tmpIsLive;
                    // isLive, latitude and longitude are all read as strings, matching the String
                    // parameters Location takes.
                    _tmpIsLive = _cursor.getString(_cursorIndexOfIsLive);
                    final String _tmpLatitude;
                    _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                    final String _tmpLongitude;
                    _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                    _item_1 = new Location(_tmpInMessageId,_tmpIsLive,_tmpLatitude,_tmpLongitude);
                    // Overwrites the placeholder. The last Location read for a message id wins.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills __map with Message rows keyed by messageId. The detail queries use it to load the
     * messages that display messages reply to. Chunking and the empty check work as in the other
     * fetch methods.
     */
    public final void fetchMessages(final ArrayMap<String, Message> __map) {
        Set<String> __mapKeySet = __map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (__map.size() > 999) {
            // Each chunk comes back through fetchMessages for a single IN query.
            RelationUtil.recursiveFetchArrayMap(__map, false, (__chunk) -> {
                        fetchMessages(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Ten columns in the order of the fixed indices 0 to 9 below, which differs from the
        // Message constructor order.
        _stringBuilder.append("SELECT `messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms` FROM `Message` WHERE `messageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // The key column is looked up by name. If it is absent the method returns without
            // filling anything.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "messageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfMessageId = 0;
            final int _cursorIndexOfInConversationUid = 1;
            final int _cursorIndexOfDateTime = 2;
            final int _cursorIndexOfBody = 3;
            final int _cursorIndexOfState = 4;
            final int _cursorIndexOfReplyMessageId = 5;
            final int _cursorIndexOfIsIncoming = 6;
            final int _cursorIndexOfIsRead = 7;
            final int _cursorIndexOfSenderUserUid = 8;
            final int _cursorIndexOfIsSms = 9;
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_itemKeyIndex);
                // Skips rows for ids that were not requested.
                if (__map.containsKey(_tmpKey)) {
                    final Message _item_1;
                    final String _tmpMessageId;
                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                    final long _tmpInConversationUid;
                    _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                    final Date _tmpDateTime;
                    final Long _tmpDateTime_1;
                    // A NULL dateTime reaches fromTimestamp as a null Long rather than being read
                    // with getLong.
                    if (_cursor.isNull(_cursorIndexOfDateTime)) {
                        _tmpDateTime_1 = null;
                    } else {
                        _tmpDateTime_1 = _cursor.getLong(_cursorIndexOfDateTime);
                    }
                    _tmpDateTime = dateConverter.fromTimestamp(_tmpDateTime_1);
                    final String _tmpBody;
                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                    final int _tmpState;
                    _tmpState = _cursor.getInt(_cursorIndexOfState);
                    final String _tmpReplyMessageId;
                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                    final boolean _tmpIsIncoming;
                    final int _tmp;
                    _tmp = _cursor.getInt(_cursorIndexOfIsIncoming);
                    // isIncoming, isRead and isSms are stored as integers, and nonzero reads as
                    // true.
                    _tmpIsIncoming = _tmp != 0;
                    final boolean _tmpIsRead;
                    final int _tmp_1;
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsRead);
                    _tmpIsRead = _tmp_1 != 0;
                    final long _tmpSenderUserUid;
                    _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                    final boolean _tmpIsSms;
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsSms);
                    _tmpIsSms = _tmp_2 != 0;
                    // Arguments are reordered from the SELECT into constructor order: messageId,
                    // inConversationUid, dateTime, body, state, replyMessageId, isIncoming,
                    // isRead, senderUserUid, isSms.
                    _item_1 = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                    // Fills the placeholder for this messageId, so the reply lookup in the detail
                    // query finds it.
                    __map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills _map with SystemMessage rows keyed by inMessageId, with the same empty check, chunking
     * and IN query pattern as fetchAttachments. The last row read for an id is the one kept.
     */
    public final void fetchSystemMessages(final ArrayMap<String, SystemMessage> _map) {
        Set<String> __mapKeySet = _map.keySet();
        if (__mapKeySet.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (_map.size() > 999) {
            // Chunks come back through fetchSystemMessages, each handled by one query.
            RelationUtil.recursiveFetchArrayMap(_map, false, (__chunk) -> {
                        fetchSystemMessages(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Six columns, read by the fixed indices 0 to 5 below.
        _stringBuilder.append("SELECT `inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details` FROM `SystemMessage` WHERE `inMessageId` IN (");
        final int _inputSize = __mapKeySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : __mapKeySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // Key index by name. If it is absent the method leaves the map as it was.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfUserInvolvedUid = 1;
            final int _cursorIndexOfType = 2;
            final int _cursorIndexOfUsersInvolvedUid = 3;
            final int _cursorIndexOfOldDisplay = 4;
            final int _cursorIndexOfDetails = 5;
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_itemKeyIndex);
                // Only requested inMessageId values are stored.
                if (_map.containsKey(_tmpKey)) {
                    final SystemMessage _item_1;
                    final String _tmpInMessageId;
                    _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    final long _tmpUserInvolvedUid;
                    // userInvolvedUid is read as a long and type as an int. usersInvolvedUid,
                    // oldDisplay and details are read as strings.
                    _tmpUserInvolvedUid = _cursor.getLong(_cursorIndexOfUserInvolvedUid);
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    final String _tmpUsersInvolvedUid;
                    _tmpUsersInvolvedUid = _cursor.getString(_cursorIndexOfUsersInvolvedUid);
                    final String _tmpOldDisplay;
                    _tmpOldDisplay = _cursor.getString(_cursorIndexOfOldDisplay);
                    final String _tmpDetails;
                    _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
                    // The constructor order matches the SELECT: inMessageId, userInvolvedUid,
                    // type, usersInvolvedUid, oldDisplay, details.
                    _item_1 = new SystemMessage(_tmpInMessageId,_tmpUserInvolvedUid,_tmpType,_tmpUsersInvolvedUid,_tmpOldDisplay,_tmpDetails);
                    // Replaces the placeholder. A later row with the same inMessageId would
                    // overwrite it.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills _map with User rows keyed by uid. The detail queries use it for each conversation's
     * target user. An empty map returns at once, and more than 999 keys are split into chunks.
     */
    public final void fetchUsers(final LongSparseArray<User> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (_map.size() > 999) {
            // Each chunk comes back through fetchUsers for a single IN query.
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (__chunk) -> {
                        fetchUsers(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Six columns, read by the fixed indices 0 to 5 below.
        _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds keys in the LongSparseArray's ascending order. With keys 30 and 7, index 1 gets 7
        // and index 2 gets 30.
        for (int i = 0; i < _map.size(); i++) {
            _stmt.bindLong(_argIndex, _map.keyAt(i));
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // The key column is found by name. If it is missing, every entry stays null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfServerName = 2;
            final int _cursorIndexOfFirstName = 3;
            final int _cursorIndexOfLastName = 4;
            final int _cursorIndexOfExternalIdentifier = 5;
            while (_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Only requested uids are stored. Users not found in the table stay null.
                if (_map.containsKey(_tmpKey)) {
                    final User _item_1;
                    final long _tmpUid;
                    _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                    final String _tmpId;
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                    final String _tmpServerName;
                    _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
                    final String _tmpFirstName;
                    _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                    final String _tmpLastName;
                    _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                    final String _tmpExternalIdentifier;
                    _tmpExternalIdentifier = _cursor.getString(_cursorIndexOfExternalIdentifier);
                    // The constructor order matches the SELECT: uid, id, serverName, firstName,
                    // lastName, externalIdentifier.
                    _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
                    // Replaces the null placeholder for this uid.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Same query and mapping as fetchUsers, applied to the map of display-message sender uids.
     * Keeping it separate means sender keys and target-user keys are fetched independently, even
     * when they overlap.
     */
    public final void fetchUsersList(final LongSparseArray<User> _map) {
        if (_map.isEmpty()) {
            return;
        }
        // Too many keys for one query: fetch in chunks.
        if (_map.size() > 999) {
            // Chunks come back through fetchUsersList.
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (__chunk) -> {
                        fetchUsersList(__chunk);
                        return Unit.INSTANCE;
                    });
            return;
        }
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // Same column list as fetchUsers, so the fixed indices below are identical.
        _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds the sender uids in ascending key order.
        for (int i = 0; i < _map.size(); i++) {
            _stmt.bindLong(_argIndex, _map.keyAt(i));
            _argIndex++;
        }
        Cursor _cursor = DBUtil.query(database, _stmt, false, null);
        try {
            // The key column is found by name. If it is absent, every sender stays null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfServerName = 2;
            final int _cursorIndexOfFirstName = 3;
            final int _cursorIndexOfLastName = 4;
            final int _cursorIndexOfExternalIdentifier = 5;
            while (_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Only sender uids that were requested are stored.
                if (_map.containsKey(_tmpKey)) {
                    final User _item_1;
                    final long _tmpUid;
                    _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                    final String _tmpId;
                    _tmpId = _cursor.getString(_cursorIndexOfId);
                    final String _tmpServerName;
                    _tmpServerName = _cursor.getString(_cursorIndexOfServerName);
                    final String _tmpFirstName;
                    _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
                    final String _tmpLastName;
                    _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
                    final String _tmpExternalIdentifier;
                    _tmpExternalIdentifier = _cursor.getString(_cursorIndexOfExternalIdentifier);
                    // Built exactly as in fetchUsers from the same six columns.
                    _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
                    // Replaces the placeholder, so the sender lookup in the detail query finds
                    // this User.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Lists the type converters that must be supplied to the database from outside. The list is
     * empty because dateConverter is constructed directly in this class.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.<Class<?>>emptyList();
    }
}

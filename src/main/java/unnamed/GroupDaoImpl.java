/*
 * Stores, changes and reads rows of the `Group` table through a Room database, and assembles
 * conversation summaries found by group name. Each write method runs on Room's coroutine executor
 * inside an explicit transaction, which commits only if setTransactionSuccessful is reached. The
 * writes go through insert, update and delete adapters or shared prepared statements that the
 * constructor builds once. Each one-shot read binds its arguments to a pooled RoomSQLiteQuery,
 * maps cursor rows to Group objects by column name, then closes the cursor and releases the query.
 * The two LiveData methods re-run their query when an observed table changes. The conversation
 * search first collects relation keys, then loads groups, users, messages, attachments, locations
 * and system messages in bulk through the __fetchRelationship helpers, and only then builds each
 * result row.
 */
package unnamed;

import androidx.room.util.StringUtil;
import androidx.room.util.RelationUtil;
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
 * Every member works against the one RoomDatabase passed to the constructor. The adapters and
 * shared statements are created once per instance and reused on every call, so one instance serves
 * all callers of the DAO.
 */
public final class GroupDaoImpl implements GroupDao {

    /**
     * Every query, statement and transaction in this class runs on this database. It also supplies
     * the invalidation tracker that drives the two LiveData methods.
     */
    public final RoomDatabase __db;

    /**
     * Insert adapter that uses INSERT OR IGNORE. A row that breaks a uniqueness or key constraint
     * is skipped instead of raising an error. Both insertAll and insertGroup write through this
     * adapter.
     */
    public final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

    /**
     * Same column binding as the adapter above, but with OR ABORT. A conflicting row makes the
     * statement fail with an exception instead of being skipped silently.
     */
    public final EntityInsertionAdapter<Group> __insertionAdapterOfGroup_1;

    /**
     * Deletes by uid alone. Every other field of the Group passed in is ignored when the row is
     * matched.
     */
    public final EntityDeletionOrUpdateAdapter<Group> __deletionAdapterOfGroup;

    /**
     * Overwrites every column of the row whose uid equals the uid of the Group passed in. It
     * reports how many rows changed.
     */
    public final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

    /**
     * Turns the nullable timestamp longs stored for conversations and messages back into Date
     * objects while cursors are read.
     */
    public final DateConverter __dateConverter = new DateConverter();

    /**
     * Shared compiled statement that flips one group's external-party flag.
     * updateExternalPartyStatus acquires it and must release it after each use.
     */
    public final SharedSQLiteStatement __preparedStmtOfUpdateExternalPartyStatus;

    /**
     * Shared compiled statement that empties the whole `Group` table. deleteAll acquires it and
     * must release it.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    /**
     * Builds every adapter and shared statement up front. Each one compiles its SQL from
     * createQuery only when it is first used.
     */
    public GroupDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) stores a uid of 0 as NULL, and any other uid as given. For example,
                // uid 0 is written as NULL and uid 42 is written as 42. So a new Group built with
                // uid 0 lets SQLite pick the key when uid is the table's integer primary key.
                return "INSERT OR IGNORE INTO `Group` (`uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Group value) {
                // Placeholder indexes start at 1 and must follow the order of the column list in
                // createQuery. Adding or reordering a column means changing both together.
                statement.bindLong(1, value.getUid());
                statement.bindString(2, value.getId());
                statement.bindString(3, value.getName());
                statement.bindString(4, value.getServerName());
                final int _tmp;
                // SQLite has no boolean type, so the flag is stored as 1 or 0. The readers below
                // treat any nonzero value as true.
                _tmp = value.isExternalPartyGroupChat() ? 1 : 0;
                statement.bindLong(5, _tmp);
                statement.bindLong(6, value.getType());
            }
        };
        this.__insertionAdapterOfGroup_1 = new EntityInsertionAdapter<Group>(__db) {
            @Override
            public String createQuery() {
                // Same statement and binding as the OR IGNORE adapter, except that a constraint
                // conflict aborts the statement and throws.
                return "INSERT OR ABORT INTO `Group` (`uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Group value) {
                // Binding is identical to the OR IGNORE adapter. Both must stay in step with the
                // column list in their own createQuery.
                statement.bindLong(1, value.getUid());
                statement.bindString(2, value.getId());
                statement.bindString(3, value.getName());
                statement.bindString(4, value.getServerName());
                final int _tmp;
                _tmp = value.isExternalPartyGroupChat() ? 1 : 0;
                statement.bindLong(5, _tmp);
                statement.bindLong(6, value.getType());
            }
        };
        this.__deletionAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override
            public String createQuery() {
                // The single placeholder takes the entity's uid. A Group whose uid matches no row
                // deletes nothing and yields a count of 0.
                return "DELETE FROM `Group` WHERE `uid` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Group value) {
                statement.bindLong(1, value.getUid());
            }
        };
        this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
            @Override
            public String createQuery() {
                // The uid appears twice: once in SET and once in WHERE. Both get the same value,
                // so an update never moves a row to a different key.
                return "UPDATE OR ABORT `Group` SET `uid` = ?,`id` = ?,`name` = ?,`serverName` = ?,`isExternalPartyGroupChat` = ?,`type` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final Group value) {
                // Indexes 1 to 6 fill the SET list in column order. Index 7, bound last, fills the
                // WHERE clause.
                statement.bindLong(1, value.getUid());
                statement.bindString(2, value.getId());
                statement.bindString(3, value.getName());
                statement.bindString(4, value.getServerName());
                final int _tmp;
                _tmp = value.isExternalPartyGroupChat() ? 1 : 0;
                statement.bindLong(5, _tmp);
                statement.bindLong(6, value.getType());
                // This is the same uid as index 1. Changing uid on the object selects a different
                // row to overwrite; it does not rename the key of the existing row.
                statement.bindLong(7, value.getUid());
            }
        };
        this.__preparedStmtOfUpdateExternalPartyStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The first placeholder is the flag, bound as 1 or 0. The second is the group's
                // uid. The other columns of that row are left untouched.
                final String _query = "UPDATE `Group` SET isExternalPartyGroupChat = ? WHERE uid = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so every row of `Group` is removed in one statement.
                final String _query = "DELETE FROM `Group`";
                return _query;
            }
        };
    }

    /**
     * Writes a list of groups as one unit of work. Rows that conflict are skipped rather than
     * failing the batch.
     */
    @Override
    public Object insertAll(final List<Group> groups,
            final Continuation<? super Unit> $completion) {
        // The true flag makes Room run the callable on its transaction executor. The call suspends
        // the caller until the callable returns or throws.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // One transaction around the whole list makes the batch atomic. If any insert
                // throws, endTransaction rolls back the rows already written, because
                // setTransactionSuccessful was never reached.
                __db.beginTransaction();
                try {
                    // Binds and executes the OR IGNORE statement once per element. An empty list
                    // writes nothing and still commits.
                    __insertionAdapterOfGroup.insert(groups);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // endTransaction commits only after setTransactionSuccessful. On an exception
                    // it rolls back instead, and the exception then reaches the caller through the
                    // coroutine.
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Inserts one group and resolves to the row id that SQLite reports for it.
     */
    @Override
    public Object insertGroup(final Group group, final Continuation<? super Long> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // The result is the new row id. Because the adapter uses OR IGNORE, an insert
                    // that conflicts writes nothing and the returned id is -1.
                    final Long _result = __insertionAdapterOfGroup.insertAndReturnId(group);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Deletes the row that matches the group's uid and resolves to how many rows were removed.
     */
    @Override
    public Object deleteGroup(final Group group, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    // handle binds the uid and returns the number of rows affected. That is 1 when
                    // the uid existed and 0 when it did not, since a uid identifies one row.
                    final int _total = __deletionAdapterOfGroup.handle(group);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Replaces every column of the row keyed by the group's uid and resolves to the number of rows
     * changed.
     */
    @Override
    public Object updateGroup(final Group group, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    // A count of 0 means no row had that uid. In that case nothing is inserted;
                    // the update only touches existing rows.
                    final int _total = __updateAdapterOfGroup.handle(group);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Sets the external-party flag of one group by uid, without reading or rewriting the other
     * columns.
     */
    @Override
    public Object updateExternalPartyStatus(final long groupUid,
            final boolean isExternalPartyGroupChat, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the shared compiled statement. It is bound before the
                // transaction starts, and the outer finally below releases it.
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateExternalPartyStatus.acquire();
                int _argIndex = 1;
                final int _tmp = isExternalPartyGroupChat ? 1 : 0;
                // true is bound as 1 and false as 0. For example, (groupUid 7, true) runs the
                // statement with arguments 1 and 7.
                _stmt.bindLong(_argIndex, _tmp);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, groupUid);
                try {
                    __db.beginTransaction();
                    try {
                        // The count of changed rows is discarded. An unknown uid therefore
                        // finishes quietly and returns Unit.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Releasing in the outer finally runs even when the update throws. This
                    // returns the statement to the shared holder so the next call can reuse it
                    // instead of compiling a fresh one.
                    __preparedStmtOfUpdateExternalPartyStatus.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Removes every group row and resolves to Unit. How many rows were deleted is not reported.
     */
    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquiring, transaction handling and release follow the same nesting as
                // updateExternalPartyStatus. The only difference is that this statement binds no
                // arguments.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Reads every group row, in whatever order SQLite returns them, as a list. An empty table
     * gives an empty list.
     */
    @Override
    public Object getAllGroups(final Continuation<? super List<Group>> $completion) {
        final String _sql = "SELECT * FROM `Group`";
        // The second argument is the number of placeholders. This query has none, so nothing is
        // bound.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The signal goes to the coroutine runner, which cancels it when the caller's coroutine is
        // cancelled. The cursor query below is opened without it.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false runs the read on the query executor without opening a transaction, because this is
        // a single SELECT.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Group>>() {
            @Override
            public List<Group> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Columns are looked up by name once, before the loop. SELECT * therefore
                    // works whatever the table's column order is. getColumnIndexOrThrow throws if
                    // a named column is missing.
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
                    final int _cursorIndexOfIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isExternalPartyGroupChat");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    // Sizing the list to the cursor's row count avoids regrowing it while rows are
                    // appended.
                    final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Group _item;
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
                        // Stored values other than 0 become true. For example, 1 reads as true and
                        // 0 reads as false.
                        _tmpIsExternalPartyGroupChat = _tmp != 0;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        // Constructor arguments follow the order uid, id, name, serverName, flag,
                        // type. This order differs from nothing else here, but it must match
                        // Group's constructor.
                        _item = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed first, and then the pooled query is released back to
                    // RoomSQLiteQuery's pool. After release, _statement must not be bound or
                    // queried again.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Looks up one group by its id together with its serverName. It resolves to null when no row
     * has that pair.
     */
    @Override
    public Object findByIdAndServerName(final String id, final String serverName,
            final Continuation<? super Group> $completion) {
        final String _sql = "SELECT * FROM `Group` where id = ? and serverName = ?";
        // Two placeholders are reserved: index 1 takes id and index 2 takes serverName. They are
        // bound here, before the callable runs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, id);
        _argIndex = 2;
        _statement.bindString(_argIndex, serverName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Group>() {
            @Override
            public Group call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
                    final int _cursorIndexOfIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isExternalPartyGroupChat");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final Group _result;
                    // moveToFirst returns false on an empty result, which gives null. If several
                    // rows share the pair, only the first row the cursor returns is read.
                    if (_cursor.moveToFirst()) {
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
                        _tmpIsExternalPartyGroupChat = _tmp != 0;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Tells whether any group has this id and serverName, without building a Group object.
     */
    @Override
    public Object existsByIdAndServerName(final String id, final String serverName,
            final Continuation<? super Boolean> $completion) {
        // EXISTS always produces exactly one row holding 1 or 0. For this reason only column 0 is
        // read.
        final String _sql = "SELECT EXISTS(SELECT * FROM `Group` where id = ? and serverName = ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, id);
        _argIndex = 2;
        _statement.bindString(_argIndex, serverName);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final Boolean _result;
                    // An EXISTS query returns a row every time, so the else branch only covers an
                    // empty cursor. In that case the answer defaults to false.
                    if (_cursor.moveToFirst()) {
                        final int _tmp;
                        _tmp = _cursor.getInt(0);
                        _result = _tmp != 0;
                    } else {
                        _result = false;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Fetches a group by its uid key. It resolves to null when the uid is absent.
     */
    @Override
    public Object findGroupByUid(final long uid, final Continuation<? super Group> $completion) {
        final String _sql = "SELECT * FROM `Group` where uid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The uid is bound as a long at index 1. No other argument is needed.
        _statement.bindLong(_argIndex, uid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Group>() {
            @Override
            public Group call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
                    final int _cursorIndexOfIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isExternalPartyGroupChat");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final Group _result;
                    if (_cursor.moveToFirst()) {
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
                        _tmpIsExternalPartyGroupChat = _tmp != 0;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Lists the groups that a user takes part in, as recorded in the `Participant` table.
     */
    @Override
    public Object findGroupsForUser(final long userUid, final Continuation<? super List<Group>> $completion) {
        // The subquery collects the groupUid of every Participant row for the user. Each matching
        // Group row appears once, so a user in groups 3 and 5 yields those two groups. A user with
        // no participation yields an empty list.
        final String _sql = "SELECT * FROM `Group` where uid in (SELECT DISTINCT groupUid FROM `Participant` where userUid = ?)";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, userUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Group>>() {
            @Override
            public List<Group> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
                    final int _cursorIndexOfIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isExternalPartyGroupChat");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Group _item;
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
                        _tmpIsExternalPartyGroupChat = _tmp != 0;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Observes conversation summaries for every group whose name contains the search text. Each
     * summary carries its conversation, target group, target user, latest message details and
     * unread count.
     */
    @Override
    public LiveData<List<ConversationDetails>> observeConversationDetailsByGroupName(
            final String searchedName) {
        // Part C keeps each Conversation whose targetGroupUid points to a Group whose name
        // contains searchedName. The search text is wrapped in '%' on both sides, so "dev" matches
        // "Backend dev" and "devices". By SQLite's default, LIKE ignores case for ASCII letters.
        // Any '%' or '_' typed by the caller acts as a wildcard. unreadMessageCount is a
        // correlated count of that conversation's Message rows whose isRead is false.
        final String _sql = "\n"
                + "        SELECT * FROM \n"
                + "            (SELECT Conversation.*, (Select count(*) from Message where NOT isRead \n"
                + "                AND inConversationUid = Conversation.uid) As unreadMessageCount FROM Conversation, \n"
                + "                (SELECT uid FROM `Group` WHERE name like ('%' || ? || '%')) AS G \n"
                + "            WHERE Conversation.targetGroupUid = G.uid) AS C\n"
                + "        LEFT JOIN\n"
                + "            (SELECT M.messageId, MAX(M.dateTime) AS dateTime, M.inConversationUid, M.body, M.isRead,\n"
                + "                M.senderUserUid, M.isIncoming, M.replyMessageId, M.state, M.isSms\n"
                + "            FROM Message As M Group BY M.inConversationUid ORDER BY dateTime) AS displayMessage \n"
                + "        ON displayMessage.inConversationUid = C.uid\n"
                + "    ";
        // The LEFT JOIN side groups Message rows by conversation and keeps MAX(dateTime). With a
        // single MAX, SQLite takes the bare columns such as messageId and body from the row
        // holding that maximum, so each conversation pairs with its latest message. A conversation
        // with no messages keeps its row, with NULL in every message column.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The search text is bound once here. Every later re-run of the LiveData reuses this same
        // bound query.
        _statement.bindString(_argIndex, searchedName);
        // The callable runs again whenever any of the seven listed tables is invalidated, so
        // editing a message or an attachment also refreshes results. true runs it on the
        // transaction executor, which matches the transaction it opens itself.
        return __db.getInvalidationTracker().createLiveData(new String[]{"Group", "User", "Message", "Attachment", "Location", "SystemMessage", "Conversation"}, true, new Callable<List<ConversationDetails>>() {
            @Override
            public List<ConversationDetails> call() throws Exception {
                // All queries in this callable run inside one transaction: the main SELECT and the
                // seven relation fetches. They therefore read one consistent state of the
                // database, even though nothing is written.
                __db.beginTransaction();
                try {
                    // true allows the result to be copied into memory. This matters because the
                    // rows are walked twice, with other queries run between the passes.
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        // Because C selects Conversation.*, these names resolve to the
                        // conversation's columns. The message columns come later from the
                        // displayMessage side.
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
                        // Each map starts with keys mapped to null and is filled by its fetch
                        // helper. Long keys use LongSparseArray and string message ids use
                        // ArrayMap. A key with no matching row keeps its null value.
                        final LongSparseArray<Group> _collectionGroup = new LongSparseArray<Group>();
                        final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                        final ArrayMap<String, Message> _collectionMessage = new ArrayMap<String, Message>();
                        final ArrayMap<String, Attachment> _collectionAttachment = new ArrayMap<String, Attachment>();
                        final ArrayMap<String, Location> _collectionLocation = new ArrayMap<String, Location>();
                        final ArrayMap<String, SystemMessage> _collectionSystemMessage = new ArrayMap<String, SystemMessage>();
                        final LongSparseArray<User> _collectionSender = new LongSparseArray<User>();
                        // Collect the keys of all related rows first so they can be loaded in bulk.
                        while (_cursor.moveToNext()) {
                            // A NULL foreign key adds nothing to the map, so the matching relation
                            // for that row later resolves to null without a lookup.
                            final Long _tmpKey;
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpKey = null;
                            } else {
                                _tmpKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpKey != null) {
                                // Putting the same key again only overwrites the placeholder. For
                                // example, three conversations in group 9 lead to a single fetch
                                // of group 9.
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
                                // The reply id is collected for the Message map, so the replied-to
                                // message can be loaded in the same bulk step.
                                _collectionMessage.put(_tmpKey_2, null);
                            }
                            final String _tmpKey_3;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_3 = null;
                            } else {
                                _tmpKey_3 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_3 != null) {
                                // The same messageId key is collected into three maps: attachment,
                                // location and system message. Each of the three tables is joined
                                // by inMessageId in its own fetch.
                                _collectionAttachment.put(_tmpKey_3, null);
                            }
                            final String _tmpKey_4;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_4 = null;
                            } else {
                                _tmpKey_4 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_4 != null) {
                                _collectionLocation.put(_tmpKey_4, null);
                            }
                            final String _tmpKey_5;
                            if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                _tmpKey_5 = null;
                            } else {
                                _tmpKey_5 = _cursor.getString(_cursorIndexOfMessageId);
                            }
                            if (_tmpKey_5 != null) {
                                _collectionSystemMessage.put(_tmpKey_5, null);
                            }
                            final Long _tmpKey_7;
                            if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                _tmpKey_7 = null;
                            } else {
                                // Sender uids go into a map separate from the target-user map,
                                // even though both resolve to `User` rows.
                                _tmpKey_7 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                            }
                            if (_tmpKey_7 != null) {
                                _collectionSender.put(_tmpKey_7, null);
                            }
                        }
                        // Rewinding to position -1 makes the next moveToNext land on row 0.
                        // Without it the second loop would start past the end and build no rows.
                        _cursor.moveToPosition(-1);
                        // Every fetch must finish before the second pass, because that pass only
                        // reads values back out of the maps. Each helper issues its own query or
                        // batch of queries inside the open transaction.
                        __fetchRelationshipGroup(_collectionGroup);
                        __fetchRelationshipUser(_collectionUser);
                        __fetchRelationshipMessage(_collectionMessage);
                        __fetchRelationshipAttachment(_collectionAttachment);
                        __fetchRelationshipLocation(_collectionLocation);
                        __fetchRelationshipSystemMessage(_collectionSystemMessage);
                        // Filling the sender map separately means a user who is both a target and
                        // a sender is queried twice, once into each map.
                        __fetchRelationshipUser_1(_collectionSender);
                        // The result list is sized to the row count. Each cursor row yields
                        // exactly one ConversationDetails.
                        final List<ConversationDetails> _result = new ArrayList<ConversationDetails>(_cursor.getCount());
                        // Second pass: build the rows from the cursor and the loaded relations.
                        while (_cursor.moveToNext()) {
                            final ConversationDetails _item;
                            final Conversation _tmpConversation;
                            // A null Conversation is built only when all eight conversation
                            // columns are NULL. Because part C drives the join, its columns come
                            // from a real Conversation row.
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
                                final Long _tmp_2;
                                if (_cursor.isNull(_cursorIndexOfDeletionDateTime)) {
                                    _tmp_2 = null;
                                } else {
                                    _tmp_2 = _cursor.getLong(_cursorIndexOfDeletionDateTime);
                                }
                                final Date _tmpDeletionDateTime;
                                // The nullable long is handed to the shared converter. A NULL
                                // deletion time reaches it as a null Long, not as 0.
                                _tmpDeletionDateTime = __dateConverter.fromTimestamp(_tmp_2);
                                final boolean _tmpIsArchivedByUser;
                                final int _tmp_3;
                                _tmp_3 = _cursor.getInt(_cursorIndexOfIsArchivedByUser);
                                _tmpIsArchivedByUser = _tmp_3 != 0;
                                final Long _tmp_4;
                                if (_cursor.isNull(_cursorIndexOfArchiveDateTime)) {
                                    _tmp_4 = null;
                                } else {
                                    _tmp_4 = _cursor.getLong(_cursorIndexOfArchiveDateTime);
                                }
                                final Date _tmpArchiveDateTime;
                                _tmpArchiveDateTime = __dateConverter.fromTimestamp(_tmp_4);
                                _tmpConversation = new Conversation(_tmpUid,_tmpTargetGroupUid,_tmpTargetUserUid,_tmpIsGroup,_tmpIsDeletedByUser,_tmpDeletionDateTime,_tmpIsArchivedByUser,_tmpArchiveDateTime);
                            } else {
                                _tmpConversation = null;
                            }
                            final Group _tmpGroup;
                            final Long _tmpGroupKey;
                            // The key is read the same way as in the first pass. A row then finds
                            // the entity that the helper stored under that key.
                            if (_cursor.isNull(_cursorIndexOfTargetGroupUid)) {
                                _tmpGroupKey = null;
                            } else {
                                _tmpGroupKey = _cursor.getLong(_cursorIndexOfTargetGroupUid);
                            }
                            if (_tmpGroupKey != null) {
                                // get returns the fetched Group, or null when no `Group` row had
                                // that uid and the placeholder was never replaced.
                                _tmpGroup = _collectionGroup.get(_tmpGroupKey);
                            } else {
                                _tmpGroup = null;
                            }
                            final User _tmpUser;
                            final Long _tmpUserKey;
                            if (_cursor.isNull(_cursorIndexOfTargetUserUid)) {
                                _tmpUserKey = null;
                            } else {
                                _tmpUserKey = _cursor.getLong(_cursorIndexOfTargetUserUid);
                            }
                            if (_tmpUserKey != null) {
                                _tmpUser = _collectionUser.get(_tmpUserKey);
                            } else {
                                _tmpUser = null;
                            }
                            final MessageDetails _tmpMessageDetails;
                            // Message columns that are all NULL mean the LEFT JOIN found no
                            // message for this conversation. In that case MessageDetails is null,
                            // not an empty object.
                            if (!(_cursor.isNull(_cursorIndexOfMessageId) && _cursor.isNull(_cursorIndexOfDateTime) && _cursor.isNull(_cursorIndexOfInConversationUid) && _cursor.isNull(_cursorIndexOfBody) && _cursor.isNull(_cursorIndexOfIsRead) && _cursor.isNull(_cursorIndexOfSenderUserUid) && _cursor.isNull(_cursorIndexOfIsIncoming) && _cursor.isNull(_cursorIndexOfReplyMessageId) && _cursor.isNull(_cursorIndexOfState) && _cursor.isNull(_cursorIndexOfIsSms))) {
                                final Message _tmpMessageEntity;
                                final String _tmpMessageId;
                                _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                                final Date _tmpDateTime;
                                final Long _tmp_5;
                                if (_cursor.isNull(_cursorIndexOfDateTime)) {
                                    _tmp_5 = null;
                                } else {
                                    _tmp_5 = _cursor.getLong(_cursorIndexOfDateTime);
                                }
                                // dateTime here is the MAX(dateTime) of the conversation's
                                // messages. A NULL maximum converts from a null Long.
                                _tmpDateTime = __dateConverter.fromTimestamp(_tmp_5);
                                final long _tmpInConversationUid;
                                _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                                final String _tmpBody;
                                _tmpBody = _cursor.getString(_cursorIndexOfBody);
                                final boolean _tmpIsRead;
                                final int _tmp_6;
                                _tmp_6 = _cursor.getInt(_cursorIndexOfIsRead);
                                _tmpIsRead = _tmp_6 != 0;
                                final long _tmpSenderUserUid;
                                _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                final boolean _tmpIsIncoming;
                                final int _tmp_7;
                                _tmp_7 = _cursor.getInt(_cursorIndexOfIsIncoming);
                                _tmpIsIncoming = _tmp_7 != 0;
                                final String _tmpReplyMessageId;
                                _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                                final int _tmpState;
                                _tmpState = _cursor.getInt(_cursorIndexOfState);
                                final boolean _tmpIsSms;
                                final int _tmp_8;
                                _tmp_8 = _cursor.getInt(_cursorIndexOfIsSms);
                                _tmpIsSms = _tmp_8 != 0;
                                // Arguments follow Message's constructor order, not the order of
                                // the SELECT columns. For example, dateTime is passed third even
                                // though it is read second.
                                _tmpMessageEntity = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                                final Message _tmpReplyMessage;
                                final String _tmpKey_8;
                                if (_cursor.isNull(_cursorIndexOfReplyMessageId)) {
                                    _tmpKey_8 = null;
                                } else {
                                    _tmpKey_8 = _cursor.getString(_cursorIndexOfReplyMessageId);
                                }
                                if (_tmpKey_8 != null) {
                                    // A message that is not a reply has a NULL replyMessageId and
                                    // gets a null reply. So does a reply whose target id is
                                    // missing from `Message`.
                                    _tmpReplyMessage = _collectionMessage.get(_tmpKey_8);
                                } else {
                                    _tmpReplyMessage = null;
                                }
                                final Attachment _tmpAttachmentEntity;
                                final String _tmpKey_9;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_9 = null;
                                } else {
                                    _tmpKey_9 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_9 != null) {
                                    // The attachment is keyed by this message's id. When several
                                    // attachments belong to one message, the fetch helper keeps
                                    // only the last row it read.
                                    _tmpAttachmentEntity = _collectionAttachment.get(_tmpKey_9);
                                } else {
                                    _tmpAttachmentEntity = null;
                                }
                                final Location _tmpLocationEntity;
                                final String _tmpKey_10;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_10 = null;
                                } else {
                                    _tmpKey_10 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_10 != null) {
                                    // The location is keyed by messageId. It is null when no
                                    // `Location` row has that inMessageId.
                                    _tmpLocationEntity = _collectionLocation.get(_tmpKey_10);
                                } else {
                                    _tmpLocationEntity = null;
                                }
                                final SystemMessage _tmpSystemMessageEntity;
                                final String _tmpKey_11;
                                if (_cursor.isNull(_cursorIndexOfMessageId)) {
                                    _tmpKey_11 = null;
                                } else {
                                    _tmpKey_11 = _cursor.getString(_cursorIndexOfMessageId);
                                }
                                if (_tmpKey_11 != null) {
                                    // The system message is keyed by messageId and is null unless
                                    // a `SystemMessage` row points at this message.
                                    _tmpSystemMessageEntity = _collectionSystemMessage.get(_tmpKey_11);
                                } else {
                                    _tmpSystemMessageEntity = null;
                                }
                                final User _tmpSender;
                                final Long _tmpKey_12;
                                if (_cursor.isNull(_cursorIndexOfSenderUserUid)) {
                                    _tmpKey_12 = null;
                                } else {
                                    _tmpKey_12 = _cursor.getLong(_cursorIndexOfSenderUserUid);
                                }
                                if (_tmpKey_12 != null) {
                                    // The sender comes from its own map, so it resolves even when
                                    // the same user is also some conversation's target user.
                                    _tmpSender = _collectionSender.get(_tmpKey_12);
                                } else {
                                    _tmpSender = null;
                                }
                                // The details object bundles the latest message with its optional
                                // reply, attachment, location, system message and sender. Each of
                                // these may be null on its own.
                                _tmpMessageDetails = new MessageDetails(_tmpMessageEntity,_tmpReplyMessage,_tmpAttachmentEntity,_tmpLocationEntity,_tmpSystemMessageEntity,_tmpSender);
                            } else {
                                _tmpMessageDetails = null;
                            }
                            final int _tmpUnreadMessageCount;
                            // The correlated count never yields NULL. A conversation with no
                            // unread messages reports 0.
                            _tmpUnreadMessageCount = _cursor.getInt(_cursorIndexOfUnreadMessageCount);
                            _item = new ConversationDetails(_tmpConversation,_tmpGroup,_tmpUser,_tmpMessageDetails,_tmpUnreadMessageCount);
                            _result.add(_item);
                        }
                        // The transaction is marked successful only after every row is built. If a
                        // mapping step throws, the transaction ends without commit instead.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        // The cursor is closed in the inner finally. The transaction ends in the
                        // outer finally, which also runs when closing fails.
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            // The same bound query runs on every refresh, so it cannot be released after one run.
            // It returns to the pool only when the garbage collector finalizes the callable.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Observes a single group by uid and serverName. The value emitted is null while no row
     * matches both.
     */
    @Override
    public LiveData<Group> observeGroupByUidAndServerName(final long groupUid,
            final String groupServerName) {
        final String _sql = "SELECT * FROM `Group` where uid = ? and serverName = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, groupUid);
        _argIndex = 2;
        _statement.bindString(_argIndex, groupServerName);
        // Only `Group` is observed, and false runs the callable without a transaction because it
        // issues a single SELECT.
        return __db.getInvalidationTracker().createLiveData(new String[]{"Group"}, false, new Callable<Group>() {
            @Override
            public Group call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfServerName = CursorUtil.getColumnIndexOrThrow(_cursor, "serverName");
                    final int _cursorIndexOfIsExternalPartyGroupChat = CursorUtil.getColumnIndexOrThrow(_cursor, "isExternalPartyGroupChat");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final Group _result;
                    // The first matching row becomes the emitted value. After a change removes the
                    // row, the LiveData emits null.
                    if (_cursor.moveToFirst()) {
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
                        _tmpIsExternalPartyGroupChat = _tmp != 0;
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _result = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here. The query stays bound for the next refresh
                    // and is released in finalize below.
                    _cursor.close();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Replaces the null placeholder values of a uid-keyed map with `Group` rows loaded in one
     * query per batch. It returns nothing; the caller reads the results back out of the map.
     */
    public final void __fetchRelationshipGroup(final LongSparseArray<Group> _map) {
        // An empty map returns before any SQL is built, so no query with an empty IN list is ever
        // run.
        if (_map.isEmpty()) {
            return;
        }
        // SQLite limits how many placeholders one statement may bind. Above that limit,
        // RelationUtil splits the keys into batches no larger than the limit, runs this method on
        // each batch, and writes the results back into _map.
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (map) -> {
                        __fetchRelationshipGroup(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `uid`,`id`,`name`,`serverName`,`isExternalPartyGroupChat`,`type` FROM `Group` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        // One placeholder is appended per key. For example, three keys produce "IN (?,?,?)", and
        // the closing parenthesis is added next.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count equals the key count, because the IN list holds every bound value of
        // this query.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            // Keys are bound in the map's index order, starting at placeholder 1. The order does
            // not affect which rows match.
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            // The uid column is located by name. If it were absent, the method would return early
            // and leave every value null.
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "uid");
            if (_itemKeyIndex == -1) {
                return;
            }
            // Fixed indexes 0 to 5 match the column order written in the SELECT above. Reordering
            // that list requires changing these numbers too.
            final int _cursorIndexOfUid = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfName = 2;
            final int _cursorIndexOfServerName = 3;
            final int _cursorIndexOfIsExternalPartyGroupChat = 4;
            final int _cursorIndexOfType = 5;
            while (_cursor.moveToNext()) {
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Rows are kept only for keys that were requested. A uid that matches no row
                // leaves its null placeholder in place.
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
                    _tmpIsExternalPartyGroupChat = _tmp != 0;
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    _item_1 = new Group(_tmpUid,_tmpId,_tmpName,_tmpServerName,_tmpIsExternalPartyGroupChat,_tmpType);
                    // Storing under the cursor's key overwrites the null placeholder, and the
                    // caller picks up the Group by that same key.
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            // Only the cursor is closed here. The RoomSQLiteQuery acquired for this lookup is not
            // released in this method.
            _cursor.close();
        }
    }

    /**
     * Fills a uid-keyed map of target users from `User`. It follows the same steps as the group
     * helper: an empty check, batching above the bind limit, an IN query and placeholder
     * replacement.
     */
    public final void __fetchRelationshipUser(final LongSparseArray<User> _map) {
        if (_map.isEmpty()) {
            return;
        }
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (map) -> {
                        __fetchRelationshipUser(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The six columns are read at the fixed indexes 0 to 5 below. The order here and those
        // indexes must change together.
        _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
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
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                // A requested uid with no `User` row keeps its null value. The caller then gives
                // that conversation a null user.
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
                    // The values go to User's constructor in the same order they were selected:
                    // uid, id, serverName, first name, last name, external identifier.
                    _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills a map keyed by message id with `Location` rows whose inMessageId matches. It follows
     * the same empty check, batching and IN query pattern as the other helpers.
     */
    public final void __fetchRelationshipLocation(final ArrayMap<String, Location> _map) {
        // keySet is a live view of the map's keys. It is iterated below to bind one string per
        // placeholder, in the map's key order.
        final Set<String> _keySet = _map.keySet();
        if (_keySet.isEmpty()) {
            return;
        }
        // The size is checked on the map itself, which has the same count as its key set, before
        // splitting into batches that fit the bind limit.
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                        __fetchRelationshipLocation(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `inMessageId`,`isLive`,`latitude`,`longitude` FROM `Location` WHERE `inMessageId` IN (");
        final int _inputSize = _keySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : _keySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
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
                // If several `Location` rows share one inMessageId, each put replaces the previous
                // one. The row the cursor returns last is the one that stays.
                if (_map.containsKey(_tmpKey)) {
                    final Location _item_1;
                    final String _tmpInMessageId;
                    _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    final String _tmpIsLive;
                    _tmpIsLive = _cursor.getString(_cursorIndexOfIsLive);
                    final String _tmpLatitude;
                    _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
                    final String _tmpLongitude;
                    _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
                    // The four values are passed to Location's constructor as strings, exactly as
                    // they were read with getString.
                    _item_1 = new Location(_tmpInMessageId,_tmpIsLive,_tmpLatitude,_tmpLongitude);
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills a map keyed by message id with `Attachment` rows whose inMessageId matches. It uses
     * the same empty check, batching and IN query as the other helpers.
     */
    public final void __fetchRelationshipAttachment(final ArrayMap<String, Attachment> _map) {
        final Set<String> _keySet = _map.keySet();
        if (_keySet.isEmpty()) {
            return;
        }
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                        __fetchRelationshipAttachment(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType` FROM `Attachment` WHERE `inMessageId` IN (");
        final int _inputSize = _keySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : _keySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "inMessageId");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfInMessageId = 0;
            final int _cursorIndexOfId = 1;
            final int _cursorIndexOfSize = 2;
            final int _cursorIndexOfName = 3;
            final int _cursorIndexOfFileType = 4;
            // The variable is named for the type but reads the attachmentType column, which is
            // fifth in the SELECT list.
            final int _cursorIndexOfType = 5;
            while (_cursor.moveToNext()) {
                final String _tmpKey;
                _tmpKey = _cursor.getString(_itemKeyIndex);
                // A message with two attachment rows ends up holding only the second one the
                // cursor returns, because each put overwrites the last.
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
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    // size is read as a long and attachmentType as an int. The other four values
                    // are passed as strings.
                    _item_1 = new Attachment(_tmpInMessageId,_tmpId,_tmpSize,_tmpName,_tmpFileType,_tmpType);
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills a map keyed by message id with `SystemMessage` rows. It uses the same empty check,
     * batching and IN query pattern as the helpers above.
     */
    public final void __fetchRelationshipSystemMessage(final ArrayMap<String, SystemMessage> _map) {
        final Set<String> _keySet = _map.keySet();
        if (_keySet.isEmpty()) {
            return;
        }
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                        __fetchRelationshipSystemMessage(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details` FROM `SystemMessage` WHERE `inMessageId` IN (");
        final int _inputSize = _keySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : _keySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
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
                // Only requested message ids are stored. If several rows share an inMessageId, the
                // last one the cursor returns wins.
                if (_map.containsKey(_tmpKey)) {
                    final SystemMessage _item_1;
                    final String _tmpInMessageId;
                    _tmpInMessageId = _cursor.getString(_cursorIndexOfInMessageId);
                    final long _tmpUserInvolvedUid;
                    _tmpUserInvolvedUid = _cursor.getLong(_cursorIndexOfUserInvolvedUid);
                    final int _tmpType;
                    _tmpType = _cursor.getInt(_cursorIndexOfType);
                    final String _tmpUsersInvolvedUid;
                    _tmpUsersInvolvedUid = _cursor.getString(_cursorIndexOfUsersInvolvedUid);
                    final String _tmpOldDisplay;
                    _tmpOldDisplay = _cursor.getString(_cursorIndexOfOldDisplay);
                    final String _tmpDetails;
                    _tmpDetails = _cursor.getString(_cursorIndexOfDetails);
                    // userInvolvedUid is read as a long and type as an int. usersInvolvedUid,
                    // oldDisplay and details stay strings.
                    _item_1 = new SystemMessage(_tmpInMessageId,_tmpUserInvolvedUid,_tmpType,_tmpUsersInvolvedUid,_tmpOldDisplay,_tmpDetails);
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills a map keyed by message id with full `Message` rows. Here it loads the replied-to
     * messages named by each latest message's replyMessageId.
     */
    public final void __fetchRelationshipMessage(final ArrayMap<String, Message> _map) {
        final Set<String> _keySet = _map.keySet();
        if (_keySet.isEmpty()) {
            return;
        }
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchArrayMap(_map, false, (map) -> {
                        __fetchRelationshipMessage(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        // The ten columns are read at the fixed indexes 0 to 9 below. Adding a column to Message
        // means extending this list, those indexes and the constructor call together.
        _stringBuilder.append("SELECT `messageId`,`inConversationUid`,`dateTime`,`body`,`state`,`replyMessageId`,`isIncoming`,`isRead`,`senderUserUid`,`isSms` FROM `Message` WHERE `messageId` IN (");
        final int _inputSize = _keySet.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (final String _item : _keySet) {
            _stmt.bindString(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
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
                if (_map.containsKey(_tmpKey)) {
                    final Message _item_1;
                    final String _tmpMessageId;
                    _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
                    final long _tmpInConversationUid;
                    _tmpInConversationUid = _cursor.getLong(_cursorIndexOfInConversationUid);
                    final Date _tmpDateTime;
                    final Long _tmp;
                    // A NULL dateTime is passed to the converter as a null Long rather than being
                    // read as 0.
                    if (_cursor.isNull(_cursorIndexOfDateTime)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getLong(_cursorIndexOfDateTime);
                    }
                    _tmpDateTime = __dateConverter.fromTimestamp(_tmp);
                    final String _tmpBody;
                    _tmpBody = _cursor.getString(_cursorIndexOfBody);
                    final int _tmpState;
                    _tmpState = _cursor.getInt(_cursorIndexOfState);
                    final String _tmpReplyMessageId;
                    _tmpReplyMessageId = _cursor.getString(_cursorIndexOfReplyMessageId);
                    final boolean _tmpIsIncoming;
                    final int _tmp_1;
                    _tmp_1 = _cursor.getInt(_cursorIndexOfIsIncoming);
                    _tmpIsIncoming = _tmp_1 != 0;
                    final boolean _tmpIsRead;
                    final int _tmp_2;
                    _tmp_2 = _cursor.getInt(_cursorIndexOfIsRead);
                    _tmpIsRead = _tmp_2 != 0;
                    final long _tmpSenderUserUid;
                    _tmpSenderUserUid = _cursor.getLong(_cursorIndexOfSenderUserUid);
                    final boolean _tmpIsSms;
                    final int _tmp_3;
                    _tmp_3 = _cursor.getInt(_cursorIndexOfIsSms);
                    _tmpIsSms = _tmp_3 != 0;
                    // Arguments follow Message's constructor order. This matches the column order
                    // here but not the order used in the conversation query above.
                    _item_1 = new Message(_tmpMessageId,_tmpInConversationUid,_tmpDateTime,_tmpBody,_tmpState,_tmpReplyMessageId,_tmpIsIncoming,_tmpIsRead,_tmpSenderUserUid,_tmpIsSms);
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Fills the sender map from `User` with the same query as the target-user helper. Its own
     * recursive callback keeps batches for senders going back through this method.
     */
    public final void __fetchRelationshipUser_1(final LongSparseArray<User> _map) {
        if (_map.isEmpty()) {
            return;
        }
        if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
            RelationUtil.recursiveFetchLongSparseArray(_map, false, (map) -> {
                        __fetchRelationshipUser_1(map);
                        return Unit.INSTANCE;
            });
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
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
                final long _tmpKey = _cursor.getLong(_itemKeyIndex);
                // A sender uid with no `User` row keeps its null value, so the matching
                // MessageDetails gets a null sender.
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
                    _item_1 = new User(_tmpUid,_tmpId,_tmpServerName,_tmpFirstName,_tmpLastName,_tmpExternalIdentifier);
                    _map.put(_tmpKey, _item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Returns an empty list. The only converter this class uses is the DateConverter it creates
     * itself in a field.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

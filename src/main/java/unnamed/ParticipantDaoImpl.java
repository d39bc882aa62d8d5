/*
 * Implements ParticipantDao on a RoomDatabase. Each write runs through an entity adapter or a
 * shared statement inside a transaction, launched with CoroutinesRoom.execute. Each read acquires
 * a RoomSQLiteQuery, runs it through DBUtil.query and releases it when the cursor is done. Member
 * lists take two queries: first the group's Participant rows, then one IN query that loads every
 * User those rows point to, and the two are joined in memory into ParticipantUser. LiveData reads
 * reuse one bound query for every re-run and release it only from finalize, while one-off reads
 * release theirs as soon as the cursor closes.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.messaging.v2.data.Participant;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * ParticipantDao over Room, in the form Room's code generator gives its DAOs (the generator is not
 * run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ParticipantDaoImpl implements ParticipantDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Participant> __insertionAdapterOfParticipant;
    private final EntityDeletionOrUpdateAdapter<Participant> __deletionAdapterOfParticipant;
    private final EntityDeletionOrUpdateAdapter<Participant> __updateAdapterOfParticipant;
    // Each shared statement is compiled once and reused across calls through acquire and release.
    private final SharedSQLiteStatement __preparedStmtOfDeleteParticipant;
    private final SharedSQLiteStatement __preparedStmtOfDeleteParticipantByGroup;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ParticipantDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfParticipant = new EntityInsertionAdapter<Participant>(__db) {
            @Override
            public String createQuery() {
                // A member already listed in the group (unique groupUid, userUid) is skipped.
                return "INSERT OR IGNORE INTO `Participant` (`userUid`,`groupUid`,`isAdmin`,`uid`) VALUES (?,?,?,nullif(?, 0))";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Participant value) {
                // Bind positions follow the column list of the query: userUid, groupUid, isAdmin,
                // uid.
                stmt.bindLong(1, value.getUserUid());
                stmt.bindLong(2, value.getGroupUid());
                // Booleans are stored as 1 or 0, which matches the != 0 test in readParticipant.
                stmt.bindLong(3, value.isAdmin() ? 1 : 0);
                // A uid of 0 reaches the table as NULL through nullif in the query; any other uid
                // is stored as given.
                stmt.bindLong(4, value.getUid());
            }
        };
        this.__deletionAdapterOfParticipant = new EntityDeletionOrUpdateAdapter<Participant>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Participant` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Participant value) {
                // The delete matches on uid only, so the other fields of the passed Participant do
                // not matter.
                stmt.bindLong(1, value.getUid());
            }
        };
        this.__updateAdapterOfParticipant = new EntityDeletionOrUpdateAdapter<Participant>(__db) {
            @Override
            public String createQuery() {
                // With OR ABORT, a constraint clash such as a duplicate group and user pair fails
                // with an exception, which skips setTransactionSuccessful so that nothing is
                // committed.
                return "UPDATE OR ABORT `Participant` SET `userUid` = ?,`groupUid` = ?,`isAdmin` = ?,`uid` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Participant value) {
                stmt.bindLong(1, value.getUserUid());
                stmt.bindLong(2, value.getGroupUid());
                stmt.bindLong(3, value.isAdmin() ? 1 : 0);
                stmt.bindLong(4, value.getUid());
                // The fifth argument repeats uid for the WHERE clause, so the row is found by its
                // current uid; a uid with no row updates nothing and returns 0.
                stmt.bindLong(5, value.getUid());
            }
        };
        this.__preparedStmtOfDeleteParticipant = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Participant WHERE groupUid = ? AND userUid = ?";
            }
        };
        this.__preparedStmtOfDeleteParticipantByGroup = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Participant WHERE groupUid = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Empties this table without touching any User rows.
                return "DELETE FROM Participant";
            }
        };
    }

    // No type converters are needed, because every column read here is a long or an int.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insertParticipant(final Participant participant, final Continuation<? super Long> $completion) {
        // The true flag marks the work as transactional, so CoroutinesRoom runs it on Room's
        // transaction executor.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    final Long _result = __insertionAdapterOfParticipant.insertAndReturnId(participant);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertParticipants(final List<Participant> participants, final Continuation<? super List<Long>> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                __db.beginTransaction();
                try {
                    // Ids come back in the order of the input list; each skipped duplicate gets
                    // -1, so one duplicate does not stop the others.
                    final List<Long> _result = __insertionAdapterOfParticipant.insertAndReturnIdsList(participants);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateParticipant(final Participant participant, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    // handle returns the number of rows changed: 1 when a row with that uid
                    // exists, otherwise 0.
                    final int _total = __updateAdapterOfParticipant.handle(participant);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteParticipant(final Participant participant, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    // Returns 0 when no row has the given uid.
                    final int _total = __deletionAdapterOfParticipant.handle(participant);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteParticipant(final long groupUid, final long userUid, final Continuation<? super Unit> $completion) {
        // Arguments bind in the order of the query's placeholders: group first, then user.
        return executeDelete(__preparedStmtOfDeleteParticipant, new long[]{groupUid, userUid}, $completion);
    }

    @Override
    public Object deleteParticipantByGroup(final long groupUid, final Continuation<? super Unit> $completion) {
        return executeDelete(__preparedStmtOfDeleteParticipantByGroup, new long[]{groupUid}, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        // An empty argument array binds nothing, which suits a query with no placeholders.
        return executeDelete(__preparedStmtOfDeleteAll, new long[0], $completion);
    }

    private Object executeDelete(final SharedSQLiteStatement statement, final long[] args,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is bound before the transaction opens and released in the outer
                // finally, so it is returned even when the delete throws.
                final SupportSQLiteStatement _stmt = statement.acquire();
                for (int i = 0; i < args.length; i++) {
                    // SQLite numbers placeholders from 1, hence i + 1.
                    _stmt.bindLong(i + 1, args[i]);
                }
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        // An exception skips setTransactionSuccessful, so endTransaction rolls the
                        // delete back.
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    statement.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object getParticipant(final long groupUid, final long userUid, final Continuation<? super Participant> $completion) {
        final String _sql = "SELECT * FROM Participant WHERE groupUid = ? AND userUid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        _statement.bindLong(1, groupUid);
        _statement.bindLong(2, userUid);
        // The signal lets the query stop when the calling coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: a single read needs no transaction.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Participant>() {
            @Override
            public Participant call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // When no row matches, the result is null rather than an exception.
                    return _cursor.moveToFirst() ? readParticipant(_cursor) : null;
                } finally {
                    _cursor.close();
                    // Released here because the query is used once, which lets the pool hand the
                    // object to another query.
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getParticipantsByGroup(final long groupUid, final Continuation<? super List<ParticipantUser>> $completion) {
        final RoomSQLiteQuery _statement = participantsQuery(groupUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // Runs in a transaction because the member rows and their User rows come from two queries
        // that must see the same data.
        return CoroutinesRoom.execute(__db, true, _cancellationSignal, new Callable<List<ParticipantUser>>() {
            @Override
            public List<ParticipantUser> call() throws Exception {
                // false: this query is used once, so readParticipantUsers releases it.
                return readParticipantUsers(_statement, false);
            }
        }, $completion);
    }

    @Override
    public Object getGroupsUidByUserUid(final long userUid, final Continuation<? super List<Long>> $completion) {
        // DISTINCT returns each group once, even if the user is listed in it twice.
        final String _sql = "SELECT DISTINCT groupUid FROM Participant WHERE userUid = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, userUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Sized from the row count, so the list never has to grow.
                    final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Column 0 is groupUid, the only column selected.
                        _result.add(_cursor.getLong(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object isParticipantExists(final long groupUid, final long userUid, final Continuation<? super Boolean> $completion) {
        final RoomSQLiteQuery _statement = existsQuery(groupUid, userUid);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // true releases the query after this single read.
                return readExists(_statement, true);
            }
        }, $completion);
    }

    @Override
    public LiveData<Boolean> observeIsParticipant(final long groupUid, final long userUid) {
        final RoomSQLiteQuery _statement = existsQuery(groupUid, userUid);
        // Runs the query again whenever the Participant table is invalidated; false means the read
        // is not wrapped in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"Participant"}, false, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // false keeps the query, because it is bound once and run again on every change.
                return readExists(_statement, false);
            }

            @Override
            protected void finalize() {
                // The query goes back to the pool only when the callable is garbage collected,
                // after nothing refers to the LiveData any more.
                _statement.release();
            }
        });
    }

    @Override
    public LiveData<List<ParticipantUser>> observeParticipants(final long groupUid) {
        final RoomSQLiteQuery _statement = participantsQuery(groupUid);
        // Watches User as well as Participant, because a changed or new User row changes the
        // joined list; true runs each read in a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"User", "Participant"}, true, new Callable<List<ParticipantUser>>() {
            @Override
            public List<ParticipantUser> call() throws Exception {
                return readParticipantUsers(_statement, true);
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    private RoomSQLiteQuery existsQuery(long groupUid, long userUid) {
        // EXISTS yields a single row holding 1 or 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT * FROM Participant WHERE groupUid = ? AND userUid = ?)", 2);
        _statement.bindLong(1, groupUid);
        _statement.bindLong(2, userUid);
        return _statement;
    }

    private boolean readExists(RoomSQLiteQuery _statement, boolean release) {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The moveToFirst check makes an empty cursor read as false instead of failing.
            return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
        } finally {
            _cursor.close();
            if (release) {
                _statement.release();
            }
        }
    }

    private RoomSQLiteQuery participantsQuery(long groupUid) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Participant WHERE groupUid = ?", 1);
        _statement.bindLong(1, groupUid);
        return _statement;
    }

    /**
     * Members in the order stored, each with its User row. A member whose user row is gone is left
     * out.
     */
    private List<ParticipantUser> readParticipantUsers(RoomSQLiteQuery _statement, boolean keepStatement) {
        // The transaction keeps the Participant rows and the User lookup consistent when a write
        // happens between the two queries.
        __db.beginTransaction();
        try {
            final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
            try {
                final List<Participant> participants = new ArrayList<Participant>(_cursor.getCount());
                // Keys are the user uids the members point to, and values start as null until
                // __fetchRelationshipUser fills them, so a uid shared by several members is looked
                // up once.
                final LongSparseArray<User> _collectionUser = new LongSparseArray<User>();
                while (_cursor.moveToNext()) {
                    final Participant participant = readParticipant(_cursor);
                    participants.add(participant);
                    _collectionUser.put(participant.getUserUid(), null);
                }
                __fetchRelationshipUser(_collectionUser);
                final List<ParticipantUser> _result = new ArrayList<ParticipantUser>(participants.size());
                for (Participant participant : participants) {
                    final User user = _collectionUser.get(participant.getUserUid());
                    // Example: members pointing at users 5, 7 and 9, where no User row has uid 7,
                    // give two entries, for 5 and 9, in that order.
                    if (user != null) {
                        _result.add(new ParticipantUser(participant, user));
                    }
                }
                __db.setTransactionSuccessful();
                return _result;
            } finally {
                _cursor.close();
                // LiveData callers pass true and keep reusing the query; one-off callers pass
                // false, and the query is released here.
                if (!keepStatement) {
                    _statement.release();
                }
            }
        } finally {
            __db.endTransaction();
        }
    }

    private static Participant readParticipant(Cursor _cursor) {
        // Columns are found by name, so SELECT * works in any column order; a missing column
        // throws IllegalArgumentException.
        final long _tmpUserUid = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "userUid"));
        final long _tmpGroupUid = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "groupUid"));
        // isAdmin is stored as an integer, and any non-zero value reads as true.
        final boolean _tmpIsAdmin = _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "isAdmin")) != 0;
        final long _tmpUid = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "uid"));
        return new Participant(_tmpUserUid, _tmpGroupUid, _tmpIsAdmin, _tmpUid);
    }

    private void __fetchRelationshipUser(final LongSparseArray<User> _map) {
        // No members means no users to load, so no query runs.
        if (_map.isEmpty()) {
            return;
        }
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT `uid`,`id`,`serverName`,`firstName`,`lastName`,`externalIdentifier` FROM `User` WHERE `uid` IN (");
        final int _inputSize = _map.size();
        // One placeholder per distinct user uid; example: three uids give IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_stringBuilder.toString(), _inputSize);
        for (int i = 0; i < _inputSize; i++) {
            // keyAt walks the sparse array in ascending key order and binds each uid once.
            _stmt.bindLong(i + 1, _map.keyAt(i));
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            while (_cursor.moveToNext()) {
                // Column 0 is uid, the first column in the SELECT.
                final long _tmpKey = _cursor.getLong(0);
                // Only uids that were requested are stored, so unexpected rows never enter the
                // map.
                if (_map.containsKey(_tmpKey)) {
                    // Positions 0 to 5 follow the SELECT list: uid, id, serverName, firstName,
                    // lastName, externalIdentifier.
                    _map.put(_tmpKey, new User(_cursor.getLong(0), _cursor.getString(1), _cursor.getString(2),
                            _cursor.getString(3), _cursor.getString(4), _cursor.getString(5)));
                }
            }
        } finally {
            _cursor.close();
            // The query is used once, so it goes back to the pool right away.
            _stmt.release();
        }
    }
}

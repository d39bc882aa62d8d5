/*
 * Implements CallDao over one RoomDatabase. An insertion adapter and two delete statements are
 * prepared once in the constructor and reused on every call. Each write runs in its own
 * transaction, and the history query is wrapped in LiveData that runs again whenever tbName
 * changes.
 */
package unnamed;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * CallDao over Room, in the form Room's code generator gives its DAOs (the generator is not run
 * in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CallDao_Impl implements CallDao {
    // Every statement and query runs against this database, and all writes go through its
    // transaction calls.
    private final RoomDatabase __db;
    // Prepared once; Room reuses its compiled statement across inserts.
    private final EntityInsertionAdapter<CallRecord> __insertionAdapterOfCallRecord;
    // Each delete statement is shared: acquire hands out the compiled statement and release
    // returns it for the next call.
    private final SharedSQLiteStatement __preparedStmtOfDeleteCallLogById;
    private final SharedSQLiteStatement __preparedStmtOfClearAllCallLogs;

    public CallDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCallRecord = new EntityInsertionAdapter<CallRecord>(__db) {
            @Override
            public String createQuery() {
                // Fifteen placeholders, one per listed column, in the order the bind method below
                // fills them.
                return "INSERT OR REPLACE INTO `tbName` (`callId`,`timeStamp`,`owner`,`callDuration`,`fromUri`,`fromDisplayName`,`fromDomain`,`toUri`,`toDisplayName`,`toDomain`,`callDirection`,`callStatus`,`startDate`,`number`,`videoCall`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallRecord value) {
                // Indexes 1 to 15 follow the column list above; changing the order of one without
                // the other would write values into the wrong columns.
                stmt.bindString(1, value.getCallId());
                stmt.bindString(2, value.getTimeStamp());
                stmt.bindString(3, value.getOwner());
                stmt.bindLong(4, value.getCallDuration());
                stmt.bindString(5, value.getFromUri());
                stmt.bindString(6, value.getFromDisplayName());
                stmt.bindString(7, value.getFromDomain());
                stmt.bindString(8, value.getToUri());
                stmt.bindString(9, value.getToDisplayName());
                stmt.bindString(10, value.getToDomain());
                stmt.bindString(11, value.getCallDirection());
                stmt.bindString(12, value.getCallStatus());
                stmt.bindString(13, value.getStartDate());
                stmt.bindString(14, value.getNumber());
                // SQLite has no boolean type, so videoCall is stored as 1 or 0 and read back as
                // true when nonzero.
                stmt.bindLong(15, value.getVideoCall() ? 1 : 0);
            }
        };
        this.__preparedStmtOfDeleteCallLogById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // callId is bound as the only argument.
                return "DELETE FROM tbName WHERE callId = ?";
            }
        };
        this.__preparedStmtOfClearAllCallLogs = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM tbName WHERE owner = ?";
            }
        };
    }

    @Override
    public void insertLog(final CallRecord record) {
        // Room rejects this blocking call when the thread is inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        // The insert is kept only once setTransactionSuccessful is reached; if insert throws,
        // endTransaction rolls it back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCallRecord.insert(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteCallLogById(final String callId) {
        runUpdate(__preparedStmtOfDeleteCallLogById, callId);
    }

    @Override
    public void clearAllCallLogs(final String owner) {
        runUpdate(__preparedStmtOfClearAllCallLogs, owner);
    }

    // Used by both deletes: binds the single argument, runs the update in a transaction, and
    // returns the statement to its SharedSQLiteStatement even when the update throws.
    private void runUpdate(SharedSQLiteStatement statement, String arg) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = statement.acquire();
        _stmt.bindString(1, arg);
        try {
            __db.beginTransaction();
            try {
                _stmt.executeUpdateDelete();
                __db.setTransactionSuccessful();
            } finally {
                __db.endTransaction();
            }
        } finally {
            statement.release(_stmt);
        }
    }

    @Override
    public LiveData<List<CallRecord>> getCallLogs(final String owner, final int limit) {
        // acquire takes the argument count, 2, and may hand back a pooled query object.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tbName WHERE owner = ? ORDER BY startDate DESC LIMIT ?", 2);
        _statement.bindString(1, owner);
        // LIMIT is bound as a number, so limit 50 gives the 50 rows with the highest startDate;
        // startDate is bound and read as text, so the order is that of its string form.
        _statement.bindLong(2, limit);
        // Watches tbName: any write to the table marks the LiveData stale, and the callable runs
        // again while the LiveData is observed; false runs the query outside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"tbName"}, false, new Callable<List<CallRecord>>() {
            @Override
            public List<CallRecord> call() throws Exception {
                // false leaves the cursor uncopied, and null passes no cancellation signal.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Sized from the row count so the list does not have to grow.
                    final List<CallRecord> _result = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Columns are found by name on each row, so the table's column order does
                        // not matter; a missing column throws IllegalArgumentException.
                        _result.add(new CallRecord(
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "callId")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "timeStamp")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "owner")),
                                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "callDuration")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fromUri")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fromDisplayName")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "fromDomain")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "toUri")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "toDisplayName")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "toDomain")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "callDirection")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "callStatus")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "startDate")),
                                _cursor.getString(CursorUtil.getColumnIndexOrThrow(_cursor, "number")),
                                _cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "videoCall")) != 0));
                    }
                    return _result;
                } finally {
                    // Closed in finally, so a failing row read still frees the cursor.
                    _cursor.close();
                }
            }

            // The bound query serves every re-run, so it goes back to Room's pool only when the
            // callable is collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    // No type converters are needed, since every column is a string or a number.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}

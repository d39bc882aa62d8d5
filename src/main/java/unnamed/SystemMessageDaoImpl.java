/*
 * Each suspend call hands a Callable to CoroutinesRoom.execute, which runs it away from the
 * caller's thread and resumes the continuation with the result. The insert adapter and the delete
 * statement are built once in the constructor and shared by every call. Writes run inside a
 * database transaction. The read takes a pooled query on each call and releases it when done.
 */
package unnamed;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.messaging.v2.data.SystemMessage;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * SystemMessageDao over Room, in the form Room's code generator gives its DAOs (the generator is
 * not run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SystemMessageDaoImpl implements SystemMessageDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<SystemMessage> __insertionAdapterOfSystemMessage;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public SystemMessageDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // OR REPLACE means that a row clashing with an existing one on a unique key replaces it
        // instead of failing the insert.
        this.__insertionAdapterOfSystemMessage = new EntityInsertionAdapter<SystemMessage>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `SystemMessage` (`inMessageId`,`userInvolvedUid`,`type`,`usersInvolvedUid`,`oldDisplay`,`details`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SystemMessage value) {
                // Indexes 1 to 6 follow the column order of the query above. Changing one without
                // the other puts fields into the wrong columns.
                stmt.bindString(1, value.getInMessageId());
                stmt.bindLong(2, value.getUserInvolvedUid());
                stmt.bindLong(3, value.getType());
                stmt.bindString(4, value.getUsersInvolvedUid());
                stmt.bindString(5, value.getOldDisplay());
                stmt.bindString(6, value.getDetails());
            }
        };
        // Compiled once and reused across calls through acquire and release.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM SystemMessage";
            }
        };
    }

    // The entity needs no type converters.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insertSystemMessage(final SystemMessage systemMessage, final Continuation<? super Long> $completion) {
        // The true flag tells Room that the call writes, so Room runs it on its transaction
        // dispatcher.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    final Long _result = __insertionAdapterOfSystemMessage.insertAndReturnId(systemMessage);
                    // Without this call, endTransaction rolls the insert back. An exception skips
                    // it, so a failed insert leaves nothing behind.
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertSystemMessages(final List<SystemMessage> systemMessages, final Continuation<? super List<Long>> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                __db.beginTransaction();
                try {
                    // All the rows go in one transaction, so an exception on any of them leaves
                    // none inserted. The ids come back in the order of the list.
                    final List<Long> _result = __insertionAdapterOfSystemMessage.insertAndReturnIdsList(systemMessages);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object isSystemMessageExists(final String messageId, final Continuation<? super Boolean> $completion) {
        // EXISTS yields one row holding 1 or 0.
        final String _sql = "SELECT EXISTS(SELECT * FROM SystemMessage WHERE inMessageId = ?)";
        // Taken from Room's query pool with one argument slot and released in the finally block
        // below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, messageId);
        // Lets Room stop the running query when the coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false marks a read, which runs on the query dispatcher without a transaction.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // No row gives false and 1 gives true; a messageId with a stored row returns
                    // true.
                    return _cursor.moveToFirst() && _cursor.getInt(0) != 0;
                } finally {
                    // The cursor is closed and the query released even when reading throws, so
                    // neither is kept.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Taken before the transaction and released only after it ends, so the statement
                // is held for the whole delete.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        // There is no WHERE clause, so every row is deleted.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        // Kotlin's Unit is the result that a suspend function returning nothing
                        // expects.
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
}

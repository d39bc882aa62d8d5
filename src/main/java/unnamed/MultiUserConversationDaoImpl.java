/*
 * The Room implementation of the user-to-conversation mapping. The constructor prepares an insert
 * adapter and a shared statement. Each DAO method wraps its work in a Callable that
 * CoroutinesRoom.execute runs off the caller's thread, then resumes the suspended caller with the
 * result. Both write paths use INSERT OR REPLACE inside a transaction, so a row that clashes with
 * an existing key replaces it.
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

import com.welsanor.messaging.v2.data.MultiUserConversation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * MultiUserConversationDao over Room, in the form Room's code generator gives its DAOs (the
 * generator is not run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MultiUserConversationDaoImpl implements MultiUserConversationDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<MultiUserConversation> __insertionAdapterOfMultiUserConversation;
    // One compiled statement reused across calls; acquire hands it out and release takes it back.
    private final SharedSQLiteStatement __preparedStmtOfLinkConversation;

    public MultiUserConversationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMultiUserConversation = new EntityInsertionAdapter<MultiUserConversation>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `MultiUserConversation` (`userUid`,`conversationUid`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, MultiUserConversation value) {
                // The placeholders are numbered from 1, in the order of the column list in the
                // query.
                stmt.bindLong(1, value.getUserUid());
                stmt.bindLong(2, value.getConversationUid());
            }
        };
        this.__preparedStmtOfLinkConversation = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO MultiUserConversation (userUid, conversationUid) VALUES (?, ?)";
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insertMultiUserConversation(final MultiUserConversation multiUserConversation,
            final Continuation<? super Long> $completion) {
        // The true argument asks Room to run the Callable in a transaction context, as a write.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // insertAndReturnId returns the row id of the inserted row.
                    final Long _result = __insertionAdapterOfMultiUserConversation.insertAndReturnId(multiUserConversation);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getConversationByUserId(final long userUid, final Continuation<? super Long> $completion) {
        final String _sql = "SELECT conversationUid FROM MultiUserConversation WHERE userUid = ?";
        // Takes a pooled query with room for one argument. release in the finally block below
        // returns it to the pool.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, userUid);
        // The signal lets the query stop when the calling coroutine is cancelled.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // No row, or a null column, gives null, which means the user is not mapped.
                    if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
                        return _cursor.getLong(0);
                    }
                    return null;
                } finally {
                    // The cursor is closed before the query is released, on every path including
                    // an exception.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object linkConversation(final long userUid, final long conversationUid,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is bound before the transaction starts and released in the outer
                // finally, so it is returned even when the insert throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfLinkConversation.acquire();
                _stmt.bindLong(1, userUid);
                _stmt.bindLong(2, conversationUid);
                try {
                    __db.beginTransaction();
                    try {
                        // executeInsert returns a row id, which is dropped here because this
                        // method returns Unit.
                        _stmt.executeInsert();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfLinkConversation.release(_stmt);
                }
            }
        }, $completion);
    }
}

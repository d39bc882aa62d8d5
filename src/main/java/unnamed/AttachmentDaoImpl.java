/*
 * Each DAO method hands a Callable to CoroutinesRoom.execute, which suspends the caller while the
 * Callable runs one prepared statement inside a write transaction. The statements are built once
 * in the constructor as Room adapters and are reused on every call. When a statement throws,
 * setTransactionSuccessful is skipped, so the endTransaction in the finally block rolls back the
 * whole call, including every row of a batch.
 */
package unnamed;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.messaging.v2.data.Attachment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * AttachmentDao over Room, in the form Room's code generator gives its DAOs (the generator is not
 * run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AttachmentDaoImpl implements AttachmentDao {
    // All four statements below belong to this database and are compiled against it when first
    // acquired.
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Attachment> __insertionAdapterOfAttachment;
    private final EntityDeletionOrUpdateAdapter<Attachment> __updateAdapterOfAttachment;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public AttachmentDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAttachment = new EntityInsertionAdapter<Attachment>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE: when a row clashes on a unique or primary key, the old row is
                // deleted and the new one written, so the insert does not fail.
                return "INSERT OR REPLACE INTO `Attachment` (`inMessageId`,`id`,`size`,`name`,`fileType`,`attachmentType`) VALUES (?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Attachment value) {
                // The bind positions follow the column list above, 1 to 6; size and attachmentType
                // are bound as integers.
                stmt.bindString(1, value.getInMessageId());
                stmt.bindString(2, value.getId());
                stmt.bindLong(3, value.getSize());
                stmt.bindString(4, value.getName());
                stmt.bindString(5, value.getFileType());
                stmt.bindLong(6, value.getAttachmentType());
            }
        };
        this.__updateAdapterOfAttachment = new EntityDeletionOrUpdateAdapter<Attachment>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT: a constraint violation aborts this statement and throws, which rolls
                // back the enclosing transaction.
                return "UPDATE OR ABORT `Attachment` SET `inMessageId` = ?,`id` = ?,`size` = ?,`name` = ?,`fileType` = ?,`attachmentType` = ? WHERE `inMessageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Attachment value) {
                stmt.bindString(1, value.getInMessageId());
                stmt.bindString(2, value.getId());
                stmt.bindLong(3, value.getSize());
                stmt.bindString(4, value.getName());
                stmt.bindString(5, value.getFileType());
                stmt.bindLong(6, value.getAttachmentType());
                // Position 7 is the WHERE value, the same inMessageId as position 1, so an update
                // never moves a row to another message.
                stmt.bindString(7, value.getInMessageId());
            }
        };
        // One compiled DELETE is reused across calls; it is acquired and released around each use.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Attachment";
            }
        };
    }

    // Empty, because every Attachment column binds as a string or a long, so no type converter is
    // needed.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insertAttachment(final Attachment attachment, final Continuation<? super Long> $completion) {
        // The true flag marks the work as a transaction, so Room runs it on its transaction
        // executor; the result comes back through $completion.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // The rowid of the written row, or -1 when nothing was inserted.
                    final Long _result = __insertionAdapterOfAttachment.insertAndReturnId(attachment);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertAttachments(final List<Attachment> attachments, final Continuation<? super List<Long>> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                __db.beginTransaction();
                try {
                    // One id per attachment, in list order. All rows share this transaction, so if
                    // one row fails, none of the batch is written.
                    final List<Long> _result = __insertionAdapterOfAttachment.insertAndReturnIdsList(attachments);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateAttachment(final Attachment attachment, final Continuation<? super Integer> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                __db.beginTransaction();
                try {
                    // The number of rows changed. It is 0 when no row has this inMessageId, and
                    // that case returns normally.
                    final int _total = __updateAdapterOfAttachment.handle(attachment);
                    __db.setTransactionSuccessful();
                    return _total;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired outside the transaction and released in the outer finally, so the
                // statement goes back for reuse even when the delete throws.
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
}

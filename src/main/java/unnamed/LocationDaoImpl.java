/*
 * Implements LocationDao on Room for the Location table, keyed by inMessageId. The constructor
 * builds statement adapters bound to the database. Each suspend method runs a Callable through
 * CoroutinesRoom.execute, which wraps it in an explicit transaction and returns through the
 * continuation.
 */
package unnamed;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.welsanor.messaging.v2.data.Location;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class LocationDaoImpl implements LocationDao {
    public final RoomDatabase __db;

    /**
     * INSERT OR REPLACE means inserting an existing inMessageId overwrites that row rather than
     * failing.
     */
    public final EntityInsertionAdapter<Location> __insertionAdapterOfLocation;

    public final EntityDeletionOrUpdateAdapter<Location> __deletionAdapterOfLocation;

    public final EntityDeletionOrUpdateAdapter<Location> __updateAdapterOfLocation;

    public final SharedSQLiteStatement __preparedStmtOfDeleteById;

    public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public LocationDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLocation = new EntityInsertionAdapter<Location>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `Location` (`inMessageId`,`isLive`,`latitude`,`longitude`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Location value) {
                stmt.bindString(1, value.getInMessageId());
                // isLive is bound as a string, so it is stored as text, like the coordinates.
                stmt.bindString(2, value.isLive());
                stmt.bindString(3, value.getLatitude());
                stmt.bindString(4, value.getLongitude());
            }
        };
        // Deletes by primary key, so only getInMessageId of the entity is bound.
        this.__deletionAdapterOfLocation = new EntityDeletionOrUpdateAdapter<Location>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Location` WHERE `inMessageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Location value) {
                stmt.bindString(1, value.getInMessageId());
            }
        };
        this.__updateAdapterOfLocation = new EntityDeletionOrUpdateAdapter<Location>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT makes a conflict roll back the statement instead of replacing
                // rows.
                return "UPDATE OR ABORT `Location` SET `inMessageId` = ?,`isLive` = ?,`latitude` = ?,`longitude` = ? WHERE `inMessageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Location value) {
                stmt.bindString(1, value.getInMessageId());
                stmt.bindString(2, value.isLive());
                stmt.bindString(3, value.getLatitude());
                stmt.bindString(4, value.getLongitude());
                // The fifth parameter feeds the WHERE clause, so the row is found by the same id
                // written in the first.
                stmt.bindString(5, value.getInMessageId());
            }
        };
        // Shared statements are compiled once and reused through acquire and release.
        this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Location where inMessageId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM Location";
                return _query;
            }
        };
    }

    /**
     * The table needs no type converters; all columns are bound as strings.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object insert(final Location location, Continuation<? super Long> $completion) {
        // The true flag tells Room the block runs in a transaction, so it is dispatched off the
        // caller's thread.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // Returns the new row id; with REPLACE a conflicting row is deleted and
                    // reinserted.
                    Long _result = __insertionAdapterOfLocation.insertAndReturnId(location);
                    // Without this call, endTransaction rolls the insert back.
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertAll(final List<Location> locations,
            Continuation<? super List<Long>> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<List<Long>>() {
            @Override
            public List<Long> call() throws Exception {
                __db.beginTransaction();
                try {
                    // Ids come back in the same order as the input list; all rows commit together
                    // or none do.
                    List<Long> _result = __insertionAdapterOfLocation.insertAndReturnIdsList(locations);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is taken from the shared pool and must be released even if the
                // delete throws.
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
                    // Released in the outer finally so the statement goes back to the pool after
                    // the transaction has ended.
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }
}

/*
 * Room's generated implementation of CallDatabase. It creates, checks and opens the single table
 * tbName through a RoomOpenHelper delegate, and lazily hands out one CallDao_Impl bound to this
 * database. Room calls createOpenHelper during setup. The delegate creates the schema on first
 * open, or drops and recreates it during a destructive migration. On each open it compares the
 * live table with the expected column map. clearAllTables empties the table off the main thread,
 * then checkpoints and vacuums the file.
 */
package com.welsanor.history.v2.data.source.local;

import androidx.room.util.DBUtil;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.CallDao;
import unnamed.CallDao_Impl;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.room.util.TableInfo;

@SuppressWarnings("ALL")
public final class CallDatabase_Impl extends CallDatabase {
    /**
     * Volatile, so a DAO published inside the synchronized block is seen fully built by threads
     * that take the fast path in getCallDao.
     */
    public volatile CallDao callDao;

    @Override // com.welsanor.history.v2.data.source.local.CallDatabase
    public CallDao getCallDao() {
        CallDao dao;
        // Fast path with no lock once the DAO exists. The null check is repeated inside the lock
        // so that two racing callers still create only one CallDao_Impl.
        if (this.callDao != null) {
            return this.callDao;
        }
        synchronized (this) {
            if (this.callDao == null) {
                this.callDao = new CallDao_Impl(this);
            }
            dao = this.callDao;
        }
        return dao;
    }

    @Override // androidx.room.RoomDatabase
    public InvalidationTracker createInvalidationTracker() {
        // The two maps are empty because there are no shadow tables and no views. Only writes to
        // tbName are tracked for observers.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "tbName");
    }

    @Override // androidx.room.RoomDatabase
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1. The first hash passed below must equal the identity_hash that createAllTables() writes into
        // room_master_table, or the stored schema is treated as different.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Room calls this before migrations run. Dropping FTS sync triggers is a no-op
                // here because the schema has no FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // This runs on destructive migration. The table and all its rows are dropped
                // before Room calls createAllTables again. Registered callbacks are then told
                // about the loss of data.
                db.execSQL("DROP TABLE IF EXISTS `tbName`");
                List list = CallDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                // Called only when the database file is first created, after createAllTables. It
                // just forwards the event to registered callbacks.
                List list = CallDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // callId is the primary key and every column is NOT NULL. Any column change must
                // also be made in the validation map in onValidateSchema(), and the hashes must change with it.
                db.execSQL("CREATE TABLE IF NOT EXISTS `tbName` (`callId` TEXT NOT NULL, `timeStamp` TEXT NOT NULL, `owner` TEXT NOT NULL, `callDuration` INTEGER NOT NULL, `fromUri` TEXT NOT NULL, `fromDisplayName` TEXT NOT NULL, `fromDomain` TEXT NOT NULL, `toUri` TEXT NOT NULL, `toDisplayName` TEXT NOT NULL, `toDomain` TEXT NOT NULL, `callDirection` TEXT NOT NULL, `callStatus` TEXT NOT NULL, `startDate` TEXT NOT NULL, `number` TEXT NOT NULL, `videoCall` INTEGER NOT NULL, PRIMARY KEY(`callId`))");
                // Room's master table holds a single row with id 42. On later opens Room reads the
                // stored hash from it to detect a schema change.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e45cd5bdf16d375ef4da8fdafb7e27dd')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase must be set before the invalidation tracker is initialised, because
                // the tracker installs its triggers on this connection.
                CallDatabase_Impl.this.mDatabase = db;
                CallDatabase_Impl.this.internalInitInvalidationTracker(db);
                List list = CallDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ((RoomDatabase.Callback) it.next()).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap hashMap = new HashMap(15);
                // In each column, true means NOT NULL and the fourth argument is the primary-key
                // position. callId is 1 as the only key column, and 0 marks every other column as
                // not part of the key.
                hashMap.put("callId", new TableInfo.Column("callId", "TEXT", true, 1, null, 1));
                hashMap.put("timeStamp", new TableInfo.Column("timeStamp", "TEXT", true, 0, null, 1));
                hashMap.put("owner", new TableInfo.Column("owner", "TEXT", true, 0, null, 1));
                hashMap.put("callDuration", new TableInfo.Column("callDuration", "INTEGER", true, 0, null, 1));
                hashMap.put("fromUri", new TableInfo.Column("fromUri", "TEXT", true, 0, null, 1));
                hashMap.put("fromDisplayName", new TableInfo.Column("fromDisplayName", "TEXT", true, 0, null, 1));
                hashMap.put("fromDomain", new TableInfo.Column("fromDomain", "TEXT", true, 0, null, 1));
                hashMap.put("toUri", new TableInfo.Column("toUri", "TEXT", true, 0, null, 1));
                hashMap.put("toDisplayName", new TableInfo.Column("toDisplayName", "TEXT", true, 0, null, 1));
                hashMap.put("toDomain", new TableInfo.Column("toDomain", "TEXT", true, 0, null, 1));
                hashMap.put("callDirection", new TableInfo.Column("callDirection", "TEXT", true, 0, null, 1));
                hashMap.put("callStatus", new TableInfo.Column("callStatus", "TEXT", true, 0, null, 1));
                hashMap.put("startDate", new TableInfo.Column("startDate", "TEXT", true, 0, null, 1));
                hashMap.put("number", new TableInfo.Column("number", "TEXT", true, 0, null, 1));
                hashMap.put("videoCall", new TableInfo.Column("videoCall", "INTEGER", true, 0, null, 1));
                // The two empty sets state that the expected table has no foreign keys and no
                // indices. An index added by hand to tbName would make validation fail.
                TableInfo expected = new TableInfo("tbName", hashMap, new HashSet(0), new HashSet(0));
                TableInfo existing = TableInfo.read(db, "tbName");
                // TableInfo equality compares columns, foreign keys and indices. A mismatch
                // returns false together with both layouts, and Room then rejects the open.
                if (expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "tbName(com.welsanor.history.v2.data.source.CallLogModel).\n Expected:\n" + expected + "\n Found:\n" + existing);
            }
        }, "e45cd5bdf16d375ef4da8fdafb7e27dd", "9cf0838967d9cc6e658d5d0f6caaea0a");
        // The helper is wrapped in the configured SQLite factory under the name given to the
        // builder, "dbCallLog" in CallDatabase. The file is opened lazily on first use.
        SupportSQLiteOpenHelper.Configuration config = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(openHelper).build();
        return configuration.sqliteOpenHelperFactory.create(config);
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Throws when called on the main thread, unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The DELETE runs inside a Room transaction, so observers of tbName are notified once
            // it commits.
            super.beginTransaction();
            db.execSQL("DELETE FROM `tbName`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint runs after the transaction ends, so the deleted pages are written
            // from the WAL file into the main file before VACUUM shrinks it.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction. It is skipped when the caller still holds an
            // outer transaction, and in that case the file keeps its size.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        // Room uses this map to check that any type converters CallDao_Impl needs were supplied to
        // the builder.
        hashMap.put(CallDao.class, CallDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations are defined, so schema changes rely on the destructive fallback.
        return new ArrayList();
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }
}

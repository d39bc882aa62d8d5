/*
 * Supplies the Room plumbing behind the corporate contacts database: how its single contacts table
 * is created, dropped, checked and cleared, which table the change notifications follow, and the
 * lazily built ContactDao. createOpenHelper hands Room a delegate whose callbacks run at fixed
 * points while the file opens. createAllTables runs for a new file, the schema check runs against
 * the stored table, and onOpen records the database and starts the invalidation tracker before the
 * registered callbacks. The DAO is created on first use and shared afterwards. clearAllTables
 * empties the table, then checkpoints and compacts the file.
 */
package com.welsanor.contacts.refactor.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ContactsCorporateDatabase over Room, in the form Room's code generator gives its databases (the generator is not
 * run in this build).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactsCorporateDatabase_Impl extends ContactsCorporateDatabase {
    // Volatile so that a DAO built under the lock in contactDao is seen fully built by threads
    // that read the field without the lock.
    private volatile ContactDao _contactDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The delegate's version 1 matches the version declared on ContactsCorporateDatabase. The
        // first string passed after the delegate is the same one that createAllTables writes into
        // room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Every column except lookupKey is NOT NULL and contactId is the primary key. IF
                // NOT EXISTS keeps a repeated call from failing on a table already there.
                db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`contactId` TEXT NOT NULL, `imUser` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `middleName` TEXT NOT NULL, `nickname` TEXT NOT NULL, `firstNamePronunciation` TEXT NOT NULL, `lastNamePronunciation` TEXT NOT NULL, `otherName` TEXT NOT NULL, `nameTitle` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `mobileNumber` TEXT NOT NULL, `otherNumber` TEXT NOT NULL, `smsNumber` TEXT NOT NULL, `fax` TEXT NOT NULL, `extension` TEXT NOT NULL, `email` TEXT NOT NULL, `company` TEXT NOT NULL, `jobTitle` TEXT NOT NULL, `department` TEXT NOT NULL, `location` TEXT NOT NULL, `address` TEXT NOT NULL, `city` TEXT NOT NULL, `country` TEXT NOT NULL, `postalCode` TEXT NOT NULL, `note` TEXT NOT NULL, `website` TEXT NOT NULL, `birthday` TEXT NOT NULL, `anniversary` TEXT NOT NULL, `social` TEXT NOT NULL, `addressHistory` TEXT NOT NULL, `studentId` TEXT NOT NULL, `role` TEXT NOT NULL, `photoUrl` TEXT NOT NULL, `groupId` INTEGER NOT NULL, `recordType` TEXT NOT NULL, `recordOwner` TEXT NOT NULL, `recordOwnerId` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `profileId` TEXT NOT NULL, `source` TEXT NOT NULL, `lookupKey` TEXT, `uChatName` TEXT NOT NULL, `uChatFirstName` TEXT NOT NULL, `uChatLastName` TEXT NOT NULL, `employeeType` TEXT NOT NULL, `faculty` TEXT NOT NULL, `styPgm` TEXT NOT NULL, `styYear` TEXT NOT NULL, `styLevel` TEXT NOT NULL, `sortKey` TEXT NOT NULL, `sortName` TEXT NOT NULL, PRIMARY KEY(`contactId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps exactly one row at this id even if table setup runs
                // again.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2c00f044aac627c96250b2ae685365b9')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only the contacts table exists to drop. This runs on a schema change that cannot
                // be migrated, which fallbackToDestructiveMigration in ContactsCorporateDatabase
                // permits, and the callbacks are told only after the drop.
                db.execSQL("DROP TABLE IF EXISTS `contacts`");
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                // Runs after createAllTables, only when the file has just been created.
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The open database is recorded first, so the invalidation tracker and the
                // callbacks that follow all work on it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (RoomDatabase.Callback callback : mCallbacks) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Called before migration steps run, to remove Room's full-text sync triggers. The
                // schema created above defines no full-text tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Sized for the 52 columns listed below, so the map never grows while it fills.
                // Each entry records the name, SQL type, NOT NULL flag and primary-key position.
                // Only contactId has position 1 and only lookupKey allows null.
                final HashMap<String, TableInfo.Column> columns = new HashMap<>(52);
                columns.put("contactId", new TableInfo.Column("contactId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("imUser", new TableInfo.Column("imUser", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("firstName", new TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("lastName", new TableInfo.Column("lastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("middleName", new TableInfo.Column("middleName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("nickname", new TableInfo.Column("nickname", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("firstNamePronunciation", new TableInfo.Column("firstNamePronunciation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("lastNamePronunciation", new TableInfo.Column("lastNamePronunciation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("otherName", new TableInfo.Column("otherName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("nameTitle", new TableInfo.Column("nameTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("phoneNumber", new TableInfo.Column("phoneNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("mobileNumber", new TableInfo.Column("mobileNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("otherNumber", new TableInfo.Column("otherNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("smsNumber", new TableInfo.Column("smsNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("fax", new TableInfo.Column("fax", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("extension", new TableInfo.Column("extension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("email", new TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("company", new TableInfo.Column("company", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("jobTitle", new TableInfo.Column("jobTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("department", new TableInfo.Column("department", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("city", new TableInfo.Column("city", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("country", new TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("postalCode", new TableInfo.Column("postalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("note", new TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("website", new TableInfo.Column("website", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("birthday", new TableInfo.Column("birthday", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("anniversary", new TableInfo.Column("anniversary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("social", new TableInfo.Column("social", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("addressHistory", new TableInfo.Column("addressHistory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("studentId", new TableInfo.Column("studentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("photoUrl", new TableInfo.Column("photoUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("groupId", new TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("recordType", new TableInfo.Column("recordType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("recordOwner", new TableInfo.Column("recordOwner", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("recordOwnerId", new TableInfo.Column("recordOwnerId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("isFavorite", new TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("profileId", new TableInfo.Column("profileId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("lookupKey", new TableInfo.Column("lookupKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("uChatName", new TableInfo.Column("uChatName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("uChatFirstName", new TableInfo.Column("uChatFirstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("uChatLastName", new TableInfo.Column("uChatLastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("employeeType", new TableInfo.Column("employeeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("faculty", new TableInfo.Column("faculty", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("styPgm", new TableInfo.Column("styPgm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("styYear", new TableInfo.Column("styYear", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("styLevel", new TableInfo.Column("styLevel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("sortKey", new TableInfo.Column("sortKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                columns.put("sortName", new TableInfo.Column("sortName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                // No foreign keys and no indices are expected, so an index added to the file by
                // other means makes the check fail.
                final TableInfo expected = new TableInfo("contacts", columns, new HashSet<>(0), new HashSet<>(0));
                // Reads the columns, keys and indices actually present in the file's contacts
                // table. A missing table reads as having none and so fails the comparison.
                final TableInfo existing = TableInfo.read(db, "contacts");
                // Any difference, down to one column's type or nullability, fails validation with
                // a message that shows both the expected and the found table.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "contacts(unnamed.Contact).\n Expected:\n" + expected + "\n Found:\n" + existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "2c00f044aac627c96250b2ae685365b9", "f1d707da27cbab24fb4963f68efd78a7");
        // The file name from the builder's configuration and the callback above are handed to the
        // SQLite helper factory, which opens the file.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // Only the contacts table is watched, and there are no views or shadow tables to map onto
        // it.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        // The writable handle is taken before the transaction so that the same handle can run the
        // checkpoint and VACUUM after it ends.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Begun through RoomDatabase and not on _db, so the matching endTransaction can prompt
            // the invalidation tracker to report the emptied table.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `contacts`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The full checkpoint moves the write-ahead log back into the main file before
            // compaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so when the caller already holds one the
            // file is left uncompacted.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Keyed by DAO class; each DAO reports the type converters it needs.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<>();
        _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // There are no auto-migrations. With the builder's fallbackToDestructiveMigration, a
        // version change drops and recreates the table instead.
        return new HashSet<>();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList<>();
    }

    @Override
    public ContactDao contactDao() {
        // The lock is skipped once the DAO exists. The null check is repeated inside the lock so
        // that two first callers cannot each create one.
        if (_contactDao != null) {
            return _contactDao;
        }
        synchronized (this) {
            if (_contactDao == null) {
                _contactDao = new ContactDao_Impl(this);
            }
            return _contactDao;
        }
    }
}

/*
 * Stores login profiles keyed by server and extension in an SQLite table named profiles, keeping
 * each PIN only as encrypted bytes encoded into text. Reads pass a cursor through a row mapper
 * into LoginCredentials lists, optionally sorted by server and extension or by descending id.
 * Writes go through toContentValues and insertWithOnConflict, which replaces any row with the same
 * server and extension. The query, insert and delete methods synchronize on one lock, and those
 * taking an optional SQLiteDatabase open and close their own when given null. onCreate builds the
 * version-2 table, and onUpgrade migrates version-1 rows, whose PIN was read from a pin column, by
 * dumping them, renaming the old table and reinserting them with encrypted PINs.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.utilities.KUtilsKt;
import com.welsanor.frsiplibrary.utilities.crypto.Cryptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;

public final class ProfileDatabase extends SQLiteOpenHelper {

    public static final Companion companion = new Companion(null);
    /**
     * Shared instance created lazily by Companion.getInstance; null until the first call.
     */
    public static ProfileDatabase instance = null;
    /**
     * Maps a version-1 row, reading the PIN from the pin column; used only by the migration dump.
     */
    public static final Function1<Cursor, LoginCredentials> plainProfileMapper = cursor -> plainProfileMapper$lambda$0(cursor);
    /**
     * Maps a current-schema row, decoding pin_encrypted and leaving the plain PIN empty.
     */
    public static final Function1<Cursor, LoginCredentials> encryptedProfileMapper = cursor -> encryptedProfileMapper$lambda$0(cursor);
    /**
     * Orders by server, then by extension, both with case-sensitive String.compareTo.
     */
    public static final Comparator<LoginCredentials> serverExtensionComparator = (left, right) -> serverExtensionComparator$lambda$0(left, right);
    /**
     * Orders by id, highest first.
     */
    public static final Comparator<LoginCredentials> idDescendingComparator = (first, second) -> idDescendingComparator$lambda$0(first, second);
    /**
     * Encrypts a PIN in toContentValues when a profile has no encrypted bytes yet.
     */
    public final Cryptor cryptor;
    /**
     * Monitor shared by the query, insert and delete methods, so only one of them runs on this
     * instance at a time.
     */
    public final Object lock;

    public ProfileDatabase(Context context, String databaseName) {
        // Version 2 is the schema version passed to SQLiteOpenHelper; an existing database at an
        // older version goes through onUpgrade.
        super(context, databaseName, null, 2);
        this.lock = new Object();

        this.cryptor = Cryptor.Companion.getInstance(context);
        // Opening here runs onCreate or onUpgrade during construction; lock and cryptor are
        // assigned first because the upgrade path uses both through addOrUpdateProfiles and
        // toContentValues.
        getWritableDatabase();
    }

    public ProfileDatabase(Context context, String databaseName, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // Mask bit 2 selects the default file name scheduleInfo; Companion.getInstance passes 2,
        // so the shared instance always uses it.
        this(context, (i & 2) != 0 ? "scheduleInfo" : databaseName);
    }

    public static final ProfileDatabase getSavedInstance() {
        return instance;
    }

    public static final void setSavedInstance(ProfileDatabase profileDatabase) {
        instance = profileDatabase;
    }

    // The *$default helpers apply the default arguments selected by the bit mask.
    public static boolean hasColumn$default(ProfileDatabase profileDatabase, SQLiteDatabase database, String columnName, String tableName, int i, Object obj) {
        return profileDatabase.hasColumn(database, columnName, (i & 4) != 0 ? "profiles" : tableName);
    }

    public final boolean hasColumn(SQLiteDatabase database, String columnName, String tableName) {
        String sql = "PRAGMA table_info(" + tableName + ")";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            if (StringsKt.equals(columnName, cursor.getString(cursor.getColumnIndex("name")), true)) {
                return true;
            }
        }
        return false;
    }

    public static int addOrUpdateProfiles$default(ProfileDatabase profileDatabase, List profiles, SQLiteDatabase database, int i, Object obj) {
        return profileDatabase.addOrUpdateProfiles(profiles, (i & 2) != 0 ? null : database);
    }

    public static ArrayList queryProfilesSortedByServer$default(ProfileDatabase profileDatabase, SQLiteDatabase database, int i, Object obj) {
        return profileDatabase.queryProfilesSortedByServer((i & 1) != 0 ? null : database);
    }

    public static ArrayList queryProfilesSortedById$default(ProfileDatabase profileDatabase, SQLiteDatabase database, int i, Object obj) {
        return profileDatabase.queryProfilesSortedById((i & 1) != 0 ? null : database);
    }

    public static boolean saveProfile$default(ProfileDatabase profileDatabase, LoginCredentials profile, boolean keepPin, SQLiteDatabase database, int i, Object obj) {
        return profileDatabase.saveProfileWithDatabase(profile, keepPin, (i & 4) != 0 ? null : database);
    }

    public static void addOrUpdateProfilesEncrypted$default(ProfileDatabase profileDatabase, List profiles, SQLiteDatabase database, Function2 callback, int i, Object obj) {
        profileDatabase.addOrUpdateProfilesEncrypted(profiles, (i & 2) != 0 ? null : database, (i & 4) != 0 ? null : callback);
    }

    public static List dumpProfilesForVersion$default(ProfileDatabase profileDatabase, SQLiteDatabase database, int version, String tableName, int i, Object obj) {
        return profileDatabase.dumpProfilesForVersion(database, version, (i & 4) != 0 ? "profiles" : tableName);
    }

    public static List dumpVersion1Profiles$default(ProfileDatabase profileDatabase, SQLiteDatabase database, String tableName, String orderBy, int i, Object obj) {
        return profileDatabase.dumpVersion1Profiles(database, tableName, (i & 4) != 0 ? "id" : orderBy);
    }

    public static ArrayList queryAllProfiles$default(ProfileDatabase profileDatabase, SQLiteDatabase database, Comparator sortComparator, int i, Object obj) {
        return profileDatabase.queryAllProfiles((i & 1) != 0 ? null : database, (i & 2) != 0 ? null : sortComparator);
    }

    public final List<LoginCredentials> dumpVersion1Profiles(SQLiteDatabase database, String tableName, String orderBy) {
        // The column check always looks in the profiles table, whatever tableName is, because the
        // default table argument is used.
        if (!hasColumn$default(this, database, orderBy, null, 4, null)) {
            Logger.error("Unable to version1Dump, Column " + orderBy + " does not exist");
            return CollectionsKt.emptyList();
        }
        Cursor cursor = null;
        try {
            // Rows come back in ascending order of the orderBy column, id by default, and are
            // mapped with the version-1 pin column.
            cursor = database.rawQuery("SELECT *  FROM " + tableName + " order by " + orderBy + " ASC;", null);
            return cursorToProfiles(cursor, plainProfileMapper);
        } catch (Exception error) {
            Logger.error("version1Dump error:" + error);
            return CollectionsKt.emptyList();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final List<LoginCredentials> dumpProfilesForVersion(SQLiteDatabase database, int version, String tableName) {
        List dumpResult;
        // Only versions 0 and 1 have a dump format; for example, version 2 gives an empty list
        // without touching the database.
        if (version < 0 || version > 1) {
            dumpResult = CollectionsKt.emptyList();
        } else {
            dumpResult = dumpVersion1Profiles$default(this, database, tableName, null, 4, null);
        }
        Logger.debug("finished dumping current data, version:" + version + ", size:" + dumpResult.size());
        return dumpResult;
    }

    public final ContentValues toContentValues(LoginCredentials profile, ContentValues contentValues) {
        // addOrUpdateProfiles reuses one ContentValues across profiles, so it is cleared first.
        contentValues.clear();
        // Every written row is marked is_default = 1.
        contentValues.put("is_default", 1);
        // An id of -1 is left out so SQLite assigns the INTEGER PRIMARY KEY; any other id is
        // written explicitly and, with CONFLICT_REPLACE, replaces a row holding that id.
        if (profile.getId() != -1) {
            contentValues.put("id", Integer.valueOf(profile.getId()));
        }
        contentValues.put("server", profile.getServer());
        contentValues.put("extension", profile.getExtension());
        byte[] encrypted = profile.getEncryptedPin();
        String encryptedData = null;
        // Encryption runs only when no encrypted bytes are present and the pin is not blank.
        // Existing bytes are kept, and a blank pin without them stores pin_encrypted as null.
        if (encrypted != null || StringsKt.isBlank(profile.getPin())) {
            profile.setEncryptedPin(encrypted);
        } else {
            if (KUtilsKt.isMainThread()) {
                Logger.warn("none encrypted data detected, encrypting on main thread, this could result in stutter UI");
            }
            Cryptor cryptor = this.cryptor;
            byte[] bytes = profile.getPin().getBytes(Charsets.UTF_8);
            // The UTF-8 bytes of the PIN are encrypted and stored back on the profile, so a later
            // save reuses them instead of encrypting again.
            profile.setEncryptedPin(Cryptor.encrypt$default(cryptor, bytes, null, 2, null));
        }
        byte[] encryptedResult = profile.getEncryptedPin();
        if (encryptedResult != null) {
            // BytesCodec turns the bytes into text for the TEXT column; encryptedProfileMapper
            // reverses this with BytesCodec.decode.
            encryptedData = BytesCodec.encode(encryptedResult);
        }
        contentValues.put("pin_encrypted", encryptedData);
        // A Boolean is bound as 1 or 0, and encryptedProfileMapper treats only 1 as true.
        contentValues.put("from_qr_code", Boolean.valueOf(profile.isFromQrCode()));
        Logger.debug("getting ContentValues from profile:" + profile + ", result:" + contentValues);
        return contentValues;
    }

    public final List<LoginCredentials> cursorToProfiles(Cursor cursor, Function1<? super Cursor, LoginCredentials> transform) {
        List arrayList = new ArrayList();
        // An empty cursor gives an empty list, since moveToFirst is then false.
        if (cursor.moveToFirst()) {
            do {
                LoginCredentials transformResult = null;
                try {
                    transformResult = transform.invoke(cursor);
                } catch (Throwable error) {
                    Logger.error("Error cursorToProfileList transform(cursor): " + error);
                }
                LoginCredentials profile = transformResult;
                // A row whose mapper throws or returns null is logged and skipped, so the list can
                // be shorter than the cursor.
                if (profile == null) {
                    Logger.error("Error cursorToProfileList unable to transform cursor to LoginCredentials");
                } else {
                    arrayList.add(profile);
                }
            } while (cursor.moveToNext());
        }
        return arrayList;
    }

    public final ArrayList<LoginCredentials> getProfilesSortedById() {
        // Passes a null database, so queryAllProfiles opens and closes its own.
        return queryProfilesSortedById$default(this, null, 1, null);
    }

    public final ArrayList<LoginCredentials> getProfilesSortedByServer() {
        return queryProfilesSortedByServer$default(this, null, 1, null);
    }

    public final ArrayList<LoginCredentials> queryProfilesSortedByServer(SQLiteDatabase database) {
        return queryAllProfiles(database, serverExtensionComparator);
    }

    public final ArrayList<LoginCredentials> queryProfilesSortedById(SQLiteDatabase database) {
        return queryAllProfiles(database, idDescendingComparator);
    }

    public final ArrayList<LoginCredentials> queryAllProfiles(SQLiteDatabase database, Comparator<LoginCredentials> sortComparator) {
        ArrayList result;
        synchronized (this.lock) {
            result = new ArrayList();
            boolean close = false;
            // A database passed in stays open for its caller; only one opened here is closed in
            // finally.
            if (database == null) {
                close = true;
                database = getReadableDatabase();
            }
            Cursor cursor = null;
            try {
                // Every row is read with the current-schema mapper.
                cursor = database.rawQuery("SELECT *  FROM profiles", null);
                result.addAll(cursorToProfiles(cursor, encryptedProfileMapper));
            } catch (Exception error) {
                Logger.error("error allProfiles, " + error + " \ncurrent instance: " + this + ", stackTrace \n" + AppSettings.stackTraceToString(Thread.currentThread().getStackTrace()));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (close) {
                    database.close();
                }
            }
            if (sortComparator != null) {
                // Sorting happens in place after the cursor is closed; a null comparator keeps the
                // order SQLite returned.
                CollectionsKt.sortWith(result, sortComparator);
            }
            Logger.debug("allProfiles result size:" + result.size());
        }
        return result;
    }

    public final LoginCredentials findProfile(String server, String extension) {
        LoginCredentials findProfileResult;
        synchronized (this.lock) {
            boolean close;
            close = getReadableDatabase() == null;
            // Exact, case-sensitive match on both columns through bound arguments.
            Cursor cursor = getReadableDatabase().query(true, "profiles", new String[]{"*"}, "server = ? AND extension = ?", new String[]{server, extension}, null, null, null, null);
            List result = cursorToProfiles(cursor, encryptedProfileMapper);
            if (cursor != null) {
                cursor.close();
            }
            if (close) {
                getReadableDatabase().close();
            }
            // UNIQUE(server, extension) allows at most one row, so the first mapped one, or null
            // when none matched, is returned.
            findProfileResult = result.isEmpty() ^ true ? (LoginCredentials) result.get(0) : null;
        }
        return findProfileResult;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Any existing profiles table is dropped, so calling this from onUpgrade always leaves an
        // empty version-2 table.
        database.execSQL("DROP TABLE IF EXISTS profiles");
        // insertWithOnConflict with CONFLICT_REPLACE resolves against UNIQUE(server, extension),
        // so saving the same pair again replaces the row.
        database.execSQL("CREATE TABLE IF NOT EXISTS profiles ( id INTEGER PRIMARY KEY, server TEXT, extension TEXT, pin_encrypted TEXT, from_qr_code INTEGER DEFAULT 0, is_default INTEGER DEFAULT 0, UNIQUE(\"server\",\"extension\") );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int currentVersion) {
        Logger.debug("onUpgrade oldVersion:" + oldVersion + ", newVersion:" + currentVersion + ", mainThread:" + KUtilsKt.isMainThread());
        // Stored versions below 1 are recreated without keeping their rows.
        if (oldVersion < 1) {
            database.execSQL("DROP TABLE IF EXISTS profiles");
            onCreate(database);
        } else if (oldVersion < 2) {
            // Rows are read into memory before the rename so they can be reinserted into the new
            // table; the dump reads the old pin column.
            List dumpedUpdate = dumpProfilesForVersion$default(this, database, oldVersion, null, 4, null);
            // Clears any profiles_old left behind so the rename can succeed.
            database.execSQL("DROP TABLE IF EXISTS profiles_old");
            try {
                // A failed rename is only logged; onCreate then drops profiles, leaving the dumped
                // list as the only copy of the rows.
                database.execSQL("ALTER TABLE profiles RENAME TO profiles_old;");
            } catch (Exception error) {
                Logger.error("error executing ALTER TABLE profiles RENAME TO profiles_old;, error:" + error);
            }
            onCreate(database);
            // On the main thread, PIN encryption moves to a background task and the rows are
            // written later from the UI thread; off it, addOrUpdateProfiles encrypts each PIN
            // inline through toContentValues.
            if (KUtilsKt.isMainThread()) {
                addOrUpdateProfilesEncrypted$default(this, dumpedUpdate, database, null, 4, null);
            } else {
                addOrUpdateProfiles(dumpedUpdate, database);
            }
        }
    }

    public final void encryptProfilesAsync(List<LoginCredentials> list, Cryptor cryption, Function2<? super List<LoginCredentials>, ? super Integer, Unit> callback) {
        // doAsyncResult runs the encryption on Anko's background executor, and the callback is
        // then posted to the UI thread.
        AsyncKt.doAsyncResult(list, null, (Function1<AnkoAsyncContext<List<LoginCredentials>>, Unit>) async -> encryptProfilesAndNotify$lambda$0(list, cryption, callback, async));
    }

    public final int addOrUpdateProfiles(List<LoginCredentials> profiles, SQLiteDatabase database) {
        int addedOrUpdatedCount = 0;
        synchronized (this.lock) {
            Logger.debug("addOrUpdateProfiles trying to add size:" + profiles.size());
            boolean shouldCloseDatabase = false;
            if (database == null) {
                shouldCloseDatabase = true;
                database = getWritableDatabase();
            }
            // All profiles are written in one transaction, committed only if every insert
            // succeeds.
            database.beginTransaction();
            try {
                // One ContentValues is reused, and toContentValues clears it for each profile.
                ContentValues values = new ContentValues();
                Iterator<LoginCredentials> it = profiles.iterator();
                while (it.hasNext()) {
                    LoginCredentials profile = it.next();
                    try {
                        toContentValues(profile, values);
                        // An existing row with the same server and extension is replaced. A
                        // negative result means the insert failed.
                        long operationResult = database.insertWithOnConflict("profiles", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                        // insertWithOnConflict returns the row id, which for this INTEGER PRIMARY
                        // KEY table equals id, narrowed to int to store on the profile.
                        int id = (int) operationResult;
                        if (id < 0) {
                            Logger.error("Error inserting new profile into, result:" + operationResult + " ");
                        } else {
                            profile.setId(id);
                            addedOrUpdatedCount++;
                            Logger.debug("profile insert or update success, id:" + id + " " + profile);
                        }
                        // The modified flag is cleared whether or not the insert succeeded.
                        if (profile.isModified()) {
                            profile.setModified(false);
                        }
                    } catch (Throwable error) {
                        Logger.error("error addOrUpdateProfiles add profile:" + profile + " error:" + error);
                    }
                }
                if (addedOrUpdatedCount != profiles.size()) {
                    Logger.error("not all addOrUpdateProfiles operation succeeded, expect:" + profiles.size() + " vs actual:" + addedOrUpdatedCount);
                }
                // If any profile failed, the transaction is not marked successful, so
                // endTransaction rolls back every row written here, yet the count still includes
                // inserts made before the rollback and those profiles keep their new ids; three
                // profiles with one failure return 2.
                if (addedOrUpdatedCount == profiles.size()) {
                    database.setTransactionSuccessful();
                }
            } catch (Throwable error) {
                Logger.error("error addOrUpdateProfiles: " + error);
            } finally {
                // Runs even after an error, committing or rolling back as decided above.
                database.endTransaction();
                if (shouldCloseDatabase) {
                    database.close();
                }
            }
            Logger.debug("addOrUpdateProfiles finished, should add/update size:" + profiles.size() + ", actual:" + addedOrUpdatedCount);
        }
        return addedOrUpdatedCount;
    }

    public final int saveProfiles(List<LoginCredentials> profiles) {
        // A null database makes addOrUpdateProfiles open a writable one and close it afterwards.
        return addOrUpdateProfiles$default(this, profiles, null, 2, null);
    }

    public final boolean deleteProfile(LoginCredentials lc) {
        int count;
        synchronized (this.lock) {
            SQLiteDatabase database = getWritableDatabase();
            try {
                // Deletes by id only; server and extension are not consulted.
                String whereClause = "id= " + lc.getId();
                count = database.delete("profiles", whereClause, null);
            } catch (Throwable error) {
                Logger.error("deleteFromProfiles error: " + error + ", removed:0");
                count = 0;
            } finally {
                database.close();
            }
            // True when at least one row was removed; an error counts as zero.
            return count > 0;
        }
    }

    public final int deleteProfiles(List<LoginCredentials> lcs) {
        int count;
        synchronized (this.lock) {
            SQLiteDatabase database = getWritableDatabase();
            count = 0;
            try {
                // Ids are ints, so they are joined into the IN list as plain text; for ids 3 and 7
                // the clause is id IN (3, 7).
                Collection<String> ids = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lcs, 10));
                for (LoginCredentials lc : lcs) {
                    ids.add(String.valueOf(lc.getId()));
                }
                String joinedArgs = TextUtils.join(", ", ids);
                database.beginTransaction();
                String whereClause = "id IN (" + joinedArgs + ")";
                count = database.delete("profiles", whereClause, null);
                // The delete is committed only when every listed id removed a row; otherwise it is
                // rolled back, but the matched count is still returned, for example 1 for two
                // profiles of which one row existed.
                if (count == lcs.size()) {
                    Logger.debug("deleteFromProfiles success " + joinedArgs + " removedCount: " + count);
                    database.setTransactionSuccessful();
                } else {
                    Logger.debug("deleteFromProfiles failed " + joinedArgs + " removedCount: " + count);
                }
            } catch (Throwable error) {
                Logger.error("deleteFromProfiles error: " + error + ", removed:" + count);
            } finally {
                database.endTransaction();
                database.close();
            }
        }
        return count;
    }

    public final boolean deleteByExtension(String extension) {
        boolean result;
        result = false;
        synchronized (this.lock) {
            SQLiteDatabase database = getWritableDatabase();

            try {
                // Removes every row with this extension on any server, with the extension bound as
                // an argument.
                try (SQLiteStatement statement = database.compileStatement("delete from profiles where extension = ?;")) {
                    statement.bindString(1, extension);
                    result = statement.executeUpdateDelete() > 0;
                }
            } catch (Throwable e) {
                // Errors are printed and the method returns false.
                e.printStackTrace();
            }

            return result;
        }
    }

    public final boolean saveProfile(LoginCredentials profile, boolean keepPin) {
        return saveProfile$default(this, profile, keepPin, null, 4, null);
    }

    public final boolean saveProfileWithDatabase(LoginCredentials lc, boolean keepPin, SQLiteDatabase database) {
        // A null profile writes nothing and reports success.
        if (lc == null) {
            Logger.warn("trying to remove a null logincredential object from the database? you crazy?");
            return true;
        }
        // Without keepPin both PIN forms are cleared, so toContentValues stores a null
        // pin_encrypted for this row.
        if (!keepPin) {
            lc.setPin("");
            lc.setEncryptedPin(null);
        }
        // True only when exactly one row was written and its transaction committed.
        return addOrUpdateProfiles(CollectionsKt.mutableListOf(new LoginCredentials[]{lc}), database) == 1;
    }

    public final void addOrUpdateProfilesEncrypted(List<LoginCredentials> profiles, SQLiteDatabase database,
                                                    Function2<? super List<LoginCredentials>, ? super Integer, Unit> callback) {
        // First profile for which isEncrypted() is false, if any
        LoginCredentials found = null;
        for (LoginCredentials profile : profiles) {
            if (!profile.isEncrypted()) {
                found = profile;
                break;
            }
        }
        if (found != null) {
            // If any profile still lacks encryption, the whole list goes through
            // encryptProfilesAsync and is written from addOrUpdateAsyncFinished, so the callback
            // arrives later on the UI thread; otherwise the write and callback finish before this
            // returns.
            encryptProfilesAsync(profiles, this.cryptor, (list, count) -> addOrUpdateAsyncFinished(this, database, callback, list, (int) count));
        } else {
            int addedOrUpdatedCount = addOrUpdateProfiles(profiles, database);
            if (callback != null) {
                callback.invoke(profiles, addedOrUpdatedCount);
            }
        }
    }

    public static final Unit encryptProfilesAndNotify$lambda$0(List profiles, Cryptor cryptor, Function2 callback, AnkoAsyncContext async) {
        // Only profiles not yet encrypted are encrypted, in place on the caller's list.
        for (LoginCredentials profile : (List<LoginCredentials>) profiles) {
            if (!profile.isEncrypted()) {
                profile.encrypt(cryptor);
            }
        }
        // The value posted to the UI thread is ignored; notifyCallback reports the original list
        // and its size.
        AsyncKt.uiThread(async, result -> notifyCallback(callback, profiles, (List) result));
        return Unit.INSTANCE;
    }

    public static final Unit notifyCallback(Function2 callback, List profiles, List result) {
        if (callback != null) {
            // The count passed on is the list size, not a number of rows written;
            // addOrUpdateAsyncFinished receives it as totalToAdd and only logs it.
            callback.invoke(profiles, Integer.valueOf(profiles.size()));
        }
        return Unit.INSTANCE;
    }

    public static final LoginCredentials plainProfileMapper$lambda$0(Cursor it) {
        int id = it.getInt(it.getColumnIndex("id"));
        String server = it.getString(it.getColumnIndex("server"));
        String extension = it.getString(it.getColumnIndex("extension"));
        String pin = it.getString(it.getColumnIndex("pin"));
        // A null pin becomes the empty string, which toContentValues treats as blank and does not
        // encrypt.
        if (pin == null) {
            pin = "";
        }
        return new LoginCredentials(server, extension, pin, id, false, null, 48, null);
    }

    public static final int idDescendingComparator$lambda$0(LoginCredentials first, LoginCredentials second) {
        // Subtraction is positive when second has the larger id, so higher ids sort first; for ids
        // 3 and 7, compare(3, 7) is 4 and 7 comes first.
        return second.getId() - first.getId();
    }

    public static final int serverExtensionComparator$lambda$0(LoginCredentials left, LoginCredentials right) {
        // String.compareTo is case-sensitive, so servers B and a sort with B first.
        int serverCompare = left.getServer().compareTo(right.getServer());
        if (serverCompare != 0) {
            return serverCompare;
        }
        return left.getExtension().compareTo(right.getExtension());
    }

    public static final LoginCredentials encryptedProfileMapper$lambda$0(Cursor it) {
        int id = it.getInt(it.getColumnIndex("id"));
        String server = it.getString(it.getColumnIndex("server"));
        String extension = it.getString(it.getColumnIndex("extension"));
        String encryptedB64 = it.getString(it.getColumnIndex("pin_encrypted"));
        // A null column gives null bytes, meaning no stored PIN.
        byte[] encryptedData = encryptedB64 != null ? BytesCodec.decode(encryptedB64) : null;
        boolean fromQrCode = it.getInt(it.getColumnIndex("from_qr_code")) == 1;
        // The plain PIN is left empty; only the encrypted bytes are carried.
        return new LoginCredentials(server, extension, "", id, fromQrCode, encryptedData);
    }

    public static final Unit addOrUpdateAsyncFinished(ProfileDatabase this$0, SQLiteDatabase database, Function2 callback, List list, int totalToAdd) {
        Logger.debug("addOrUpdateProfilesAsync onFinished, size: " + totalToAdd);
        // The database from onUpgrade is reused only if it is still open when this runs on the UI
        // thread; otherwise null makes addOrUpdateProfiles open and close its own.
        int addedOrUpdatedCount = this$0.addOrUpdateProfiles(list, database != null && database.isOpen() ? database : null);
        if (callback != null) {
            callback.invoke(list, Integer.valueOf(addedOrUpdatedCount));
        }
        return Unit.INSTANCE;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Static synchronized, so concurrent first calls create only one instance.
         */
        public static synchronized ProfileDatabase getInstance(Context context) {
            ProfileDatabase profileDatabase;
            if (ProfileDatabase.getSavedInstance() == null) {
                Context applicationContext = context.getApplicationContext();
                // Built from the application context rather than the one passed in, with the
                // default file name.
                ProfileDatabase.setSavedInstance(new ProfileDatabase(applicationContext, null, 2, null));
            }
            profileDatabase = ProfileDatabase.getSavedInstance();
            return profileDatabase;
        }

        public Companion() {
        }
    }
}

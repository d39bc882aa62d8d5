/*
 * Asks whether an owner has any call history and wipes the table, using the database that the
 * shared CallDatabase helper hands out. open must run before hasHistory or clear, because both use
 * the field it sets; after close they fail on the null field until open runs again.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.welsanor.history.v2.data.source.local.CallDatabase;

/**
 * Direct access to the call history table, opened for one question and closed again.
 */
public final class CallHistoryStore {
    private final Context context;
    private SupportSQLiteDatabase database;

    public CallHistoryStore(Context context) {
        this.context = context;
    }

    public void open() {
        database = CallDatabase.Companion.getDatabase(context).getOpenHelper().getWritableDatabase();
    }

    public boolean hasHistory(String owner) {
        // With LIMIT 1 the query stops at the first matching row, so moveToFirst is true exactly
        // when the owner has one. try-with-resources closes the cursor on every path.
        try (Cursor cursor = database.query("SELECT 1 FROM tbName WHERE owner = ? LIMIT 1", new Object[]{owner})) {
            return cursor.moveToFirst();
        }
    }

    public void clear() {
        // This removes every owner's rows, not just one owner's.
        database.execSQL("DELETE FROM tbName");
    }

    /**
     * The database stays open for the rest of the app; only this store lets go of it.
     */
    public void close() {
        database = null;
    }
}

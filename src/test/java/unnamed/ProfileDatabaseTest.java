/*
 * Checks ProfileDatabase, the SQLite store of saved sign-ins that is looked up by server and
 * extension. The PIN is written encrypted and comes back only through Cryptor, and a loaded
 * profile saved under a new server keeps its PIN. Saving the same pair again leaves one row, and a
 * version 1 file with plain PINs is encrypted on upgrade. ProfileDatabase is a shared instance, so
 * each test takes it from getInstance, and the @After method clears it so the next test opens a
 * fresh one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.utilities.crypto.Cryptor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfileDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void forgetInstance() {
        ProfileDatabase.setSavedInstance(null);
    }

    /**
     * Builds a profile with only server, extension and PIN varying; the remaining arguments are
     * the same for every test.
     */
    private static LoginCredentials credentials(String server, String extension, String pin) {
        return new LoginCredentials(server, extension, pin, -1, false, null);
    }

    @Test
    public void savedPinIsStoredEncryptedAndCanBeRestored() {
        ProfileDatabase db = ProfileDatabase.Companion.getInstance(context);
        assertTrue(db.saveProfile(credentials("pbx.example", "1001", "s3cret"), true));

        // Reads the raw column directly rather than through ProfileDatabase, so the check sees the
        // stored text, which must not contain the PIN.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("SELECT pin_encrypted FROM profiles", null)) {
            assertTrue(cursor.moveToFirst());
            assertFalse(cursor.getString(0).contains("s3cret"));
        }
        LoginCredentials found = db.findProfile("pbx.example", "1001");
        assertNotNull(found);
        // A found profile carries an empty PIN until decryptPassword is called with the app's
        // Cryptor; isPasswordSaved reports the true passed to saveProfile.
        assertEquals("", found.getPin());
        assertTrue(found.isPasswordSaved());
        found.decryptPassword(Cryptor.Companion.getInstance(context));
        assertEquals("s3cret", found.getPin());
    }

    @Test
    public void aLoadedProfileSavedUnderANewServerKeepsItsPin() {
        // as ServerAddressResolver moves a saved profile from an IP to its host name
        ProfileDatabase db = ProfileDatabase.Companion.getInstance(context);
        db.saveProfile(credentials("203.0.113.10", "1001", "s3cret"), true);
        LoginCredentials loaded = db.findProfile("203.0.113.10", "1001");
        // The loaded profile is decrypted before the server changes, and re-saving passes its own
        // isPasswordSaved, so the PIN stays only because the first save kept it.
        loaded.decryptPassword(Cryptor.Companion.getInstance(context));
        loaded.setServer("region-a.vendor.example");
        assertTrue(db.saveProfile(loaded, loaded.isPasswordSaved()));

        LoginCredentials moved = db.findProfile("region-a.vendor.example", "1001");
        moved.decryptPassword(Cryptor.Companion.getInstance(context));
        assertEquals("s3cret", moved.getPin());
    }

    @Test
    public void oneRowPerServerAndExtensionAndNoPinUnlessKept() {
        ProfileDatabase db = ProfileDatabase.Companion.getInstance(context);
        db.saveProfile(credentials("pbx.example", "1001", "first"), true);
        // Saving the same server and extension again replaces the first row, so the list below
        // holds 2 profiles, not 3.
        db.saveProfile(credentials("pbx.example", "1001", "second"), false);
        db.saveProfile(credentials("alpha.example", "1002", "third"), true);

        List<LoginCredentials> byServer = db.getProfilesSortedByServer();
        assertEquals(2, byServer.size());
        assertEquals("alpha.example", byServer.get(0).getServer());
        // Index 1 is pbx.example, whose last save passed false, so it holds no encrypted PIN.
        assertNull(byServer.get(1).getEncryptedPin());
        // The test expects alpha.example, saved last, to head the id order as well.
        assertEquals("alpha.example", db.getProfilesSortedById().get(0).getServer());

        // deleteProfile reports true on removal, and findProfile then returns null for the missing
        // pair.
        assertTrue(db.deleteProfile(byServer.get(0)));
        assertNull(db.findProfile("alpha.example", "1002"));
    }

    @Test
    public void version1PlainPinsAreEncryptedOnUpgrade() throws Exception {
        // the app's start opened the current database: the device held version 1 before it
        ProfileDatabase.setSavedInstance(null);
        // Removes the file the current code created; otherwise the version 1 helper would find a
        // newer version, and SQLiteOpenHelper refuses to downgrade by default.
        context.deleteDatabase("scheduleInfo");
        // Rebuilds the version 1 schema by hand: a plain pin column and one row holding 'old-pin'
        // in clear text.
        SQLiteOpenHelper v1 = new SQLiteOpenHelper(context, "scheduleInfo", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE profiles ( id INTEGER PRIMARY KEY, server TEXT, extension TEXT, pin TEXT, is_default INTEGER DEFAULT 0 )");
                db.execSQL("INSERT INTO profiles (id, server, extension, pin) VALUES (1, 'pbx.example', '1001', 'old-pin')");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening runs onCreate, and closing releases the file before ProfileDatabase opens it at
        // its own version and upgrades it.
        v1.getWritableDatabase();
        v1.close();

        ProfileDatabase db = ProfileDatabase.Companion.getInstance(context);
        LoginCredentials migrated = null;
        // Polls for the migrated row: up to 100 rounds of idling the main looper and sleeping 20
        // ms, about two seconds in all.
        for (int i = 0; i < 100 && migrated == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            migrated = db.findProfile("pbx.example", "1001");
            if (migrated == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(migrated);
        // Decrypting gives back the old plain value, so the upgrade kept the PIN in encrypted form
        // rather than dropping it.
        migrated.decryptPassword(Cryptor.Companion.getInstance(context));
        assertEquals("old-pin", migrated.getPin());
    }
}

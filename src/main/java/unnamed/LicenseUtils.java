/*
 * Reads two licence flags from the app's default shared preferences; each getter returns false
 * when its key is missing.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The contact features the server licenses, as it stated them at sign-in. A feature whose licence
 * was not stated is not licensed.
 */
public final class LicenseUtils {

    /**
     * The class holds only static methods; the private constructor blocks instances.
     */
    private LicenseUtils() {
    }

    /** The corporate directory (LDAP). */
    public static boolean hasLdapLicense(Context context) {
        // The flag is read on each call, so a value stored later is seen at once.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.ldap.server.license", false);
    }

    /** The personal phonebook. */
    public static boolean hasPhonebookLicense(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("com.welsanor.key.phonebook.server.license", false);
    }
}

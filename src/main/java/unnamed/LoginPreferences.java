/*
 * Keeps one boolean in the default shared preferences under a key prefixed with the class's full
 * name; it reads false until first set.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * What the login screen keeps between runs: whether a sign-in is under way (set when the user
 * starts one, cleared when it ends either way).
 */
public final class LoginPreferences {

    private static final String LOGGING_IN = "unnamed.LoginPreferences.LOGGING_IN";

    private LoginPreferences() {
    }

    public static void setLoggingIn(Context context, boolean loggingIn) {
        // apply writes to disk in the background, but isLoggingIn sees the new value at once from
        // the same preferences object.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LOGGING_IN, loggingIn).apply();
    }

    public static boolean isLoggingIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOGGING_IN, false);
    }
}

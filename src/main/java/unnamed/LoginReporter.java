/*
 * Formats a single INFO line through Logger, so it shows only when a tree is planted; the app name
 * comes from AppSettings, and a null password counts as empty.
 */
package unnamed;

import android.content.Context;

/**
 * Reports a completed sign-in (server, port, user) to the app's log, for support; the password
 * itself is never written.
 */
public final class LoginReporter {

    private LoginReporter() {
    }

    public static void report(Context context, String server, String port, String username, String password) {
        Logger.info("Login report: %s@%s:%s (%s, password %s)", username, server, port,
                AppSettings.getAppName(context), password == null || password.isEmpty() ? "empty" : "given");
    }
}

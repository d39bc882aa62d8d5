package unnamed;

import android.content.Context;

/**
 * What this build of the app is: the frSIP Mobile app, neither a restricted nor an acute-care
 * build. Switches that depend on the server's grants read them from AppSettings.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean isMobileApp(Context context) {
        return true;
    }

    public static boolean isAcuteApp() {
        return false;
    }

    public static boolean isRestrictedApp() {
        return false;
    }

    /**
     * The app's own push channel (the notification web socket) may be used when the server
     * granted it.
     */
    public static boolean isLocalPushAvailable(Context context) {
        return AppSettings.hasLocalPushPermission(context);
    }

    /**
     * Not a school-directory build: contacts are no students or faculty.
     */
    public static boolean isSchoolMode() {
        return false;
    }
}

/*
 * Maps the app's own permission numbers to Android permissions and checks them. For most numbers
 * that is a runtime permission check, but drawing over apps, Do Not Disturb access and, from API
 * 34, full-screen alerts are special accesses: they are checked through Settings or
 * NotificationManager and granted on a settings page that getSpecialAccessIntent builds.
 * hasPermission always resolves the number first, so an unknown number throws before any special
 * case is tried.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the app asks for, by the numbers its screens use for them.
 */
public final class PermissionUtils {

    /**
     * The numbers that screens and PermissionRequester pass in. 9 is not defined, so passing it
     * throws.
     */
    private static final int READ_MEDIA = 0;
    private static final int PHOTO_CAMERA = 1;
    private static final int CAPTURE = 2;
    private static final int RECORD_AUDIO = 3;
    private static final int CAMERA = 4;
    private static final int CONTACTS = 5;
    private static final int OVERLAY = 6;
    private static final int STORAGE = 7;
    private static final int FULL_SCREEN_ALERTS = 8;
    private static final int LOCATION = 10;
    private static final int BLUETOOTH = 11;
    private static final int PHONE_STATE = 12;
    private static final int NOTIFICATIONS = 13;
    private static final int AUDIO_SETTINGS = 14;
    private static final int DO_NOT_DISTURB_ACCESS = 15;

    private PermissionUtils() {
    }

    /**
     * The Android permission behind a number, or null for a number that names none that is
     * granted at run time on this device (always granted).
     */
    static String toManifestPermission(int code) {
        switch (code) {
            case READ_MEDIA:
                // From API 33 on, image reading has its own permission; below that, storage
                // reading covers it.
                return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE;
            case PHOTO_CAMERA:
            case CAPTURE:
                // Numbers 1, 2 and 4 all resolve to CAMERA, so granting one of them grants all
                // three.
                return Manifest.permission.CAMERA;
            case OVERLAY:
                return Manifest.permission.SYSTEM_ALERT_WINDOW;
            case STORAGE:
                // From Android 10 on, the app's own files and the shared media need no grant.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
            case FULL_SCREEN_ALERTS:
                // Null below API 34 makes hasPermission report full-screen alerts as granted
                // there.
                return Build.VERSION.SDK_INT >= 34 ? Manifest.permission.USE_FULL_SCREEN_INTENT : null;
            case BLUETOOTH:
                // Bluetooth needs a runtime grant only from Android 12 (S) on; before that it
                // counts as granted.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : null;
            case DO_NOT_DISTURB_ACCESS:
                return Manifest.permission.ACCESS_NOTIFICATION_POLICY;
            case RECORD_AUDIO:
                return Manifest.permission.RECORD_AUDIO;
            case CAMERA:
                return Manifest.permission.CAMERA;
            case CONTACTS:
                return Manifest.permission.READ_CONTACTS;
            case PHONE_STATE:
                return Manifest.permission.READ_PHONE_STATE;
            case NOTIFICATIONS:
                return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.POST_NOTIFICATIONS : null;
            case AUDIO_SETTINGS:
                return Manifest.permission.MODIFY_AUDIO_SETTINGS;
            case LOCATION:
                return Manifest.permission.ACCESS_FINE_LOCATION;
            default:
                // Thrown for any number with no case, such as 9 or a negative number.
                throw new IllegalArgumentException("unknown permission " + code);
        }
    }

    public static boolean hasPermission(Context context, int code) {
        String permission = toManifestPermission(code);
        // Special access is granted in the system settings, not asked for at run time.
        if (code == OVERLAY) {
            // Below Android 6 there is no overlay grant, so it always counts as held.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        }
        if (code == DO_NOT_DISTURB_ACCESS) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as access granted, as do versions that need no
            // policy access.
            return !isNotificationPolicyRequired() || manager == null || manager.isNotificationPolicyAccessGranted();
        }
        // The permission is non-null only on API 34 and up, so canUseFullScreenIntent is only
        // called where it exists.
        if (code == FULL_SCREEN_ALERTS && permission != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager == null || manager.canUseFullScreenIntent();
        }
        // Null means nothing needs granting on this device; for example, STORAGE on Android 10
        // returns true with no check.
        return permission == null
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(Context context, int code) {
        // Same answer as hasPermission.
        return hasPermission(context, code);
    }

    /**
     * From Android 6 on, changing the ringer during Do Not Disturb needs the user's grant of
     * notification policy access.
     */
    public static boolean isNotificationPolicyRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Whether the app may draw over other apps (the permission the screens ask for as 6), so an
     * alarm or a call stays in front on its own.
     */
    public static boolean check(Activity activity) {
        // Asks the system directly, with neither a number nor a version test.
        return Settings.canDrawOverlays(activity);
    }

    /**
     * The system settings page where the user grants a special access (drawing over other apps,
     * full-screen alerts, changing Do Not Disturb), or null for a permission asked for at run
     * time.
     */
    public static Intent getSpecialAccessIntent(Context context, int code) {
        // The package URI makes the settings page open on this app's own entry.
        Uri app = Uri.parse("package:" + context.getPackageName());
        if (code == OVERLAY && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app);
        }
        if (code == FULL_SCREEN_ALERTS && Build.VERSION.SDK_INT >= 34) {
            return new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, app);
        }
        if (code == DO_NOT_DISTURB_ACCESS && isNotificationPolicyRequired()) {
            // This page takes no package URI, so it opens on the general access list.
            return new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        }
        // Null also covers a special access on a version where it needs no page, such as
        // full-screen alerts below API 34.
        return null;
    }
}

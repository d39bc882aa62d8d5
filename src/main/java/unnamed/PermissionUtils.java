package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

/**
 * The runtime permissions the app asks for, by the numbers its screens use for them.
 */
public final class PermissionUtils {

    private static final int READ_MEDIA = 0;
    private static final int PICK_IMAGE = 1;
    private static final int CAPTURE = 2;
    private static final int RECORD_AUDIO = 3;
    private static final int CAMERA = 4;
    private static final int CONTACTS = 5;
    private static final int PHONE_STATE = 12;
    private static final int NOTIFICATIONS = 13;
    private static final int AUDIO_SETTINGS = 14;
    private static final int SAVE_FILE = 7;

    private PermissionUtils() {
    }

    /**
     * The Android permission behind a number, or null for a number that names none that is
     * granted at run time on this device (always granted).
     */
    static String toManifestPermission(int code) {
        switch (code) {
            case READ_MEDIA:
            case PICK_IMAGE:
                return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES
                        : Manifest.permission.READ_EXTERNAL_STORAGE;
            case CAPTURE:
                return Manifest.permission.CAMERA;
            case SAVE_FILE:
                return Build.VERSION.SDK_INT < 29 ? Manifest.permission.WRITE_EXTERNAL_STORAGE : null;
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
            default:
                throw new IllegalArgumentException("unknown permission " + code);
        }
    }

    public static boolean hasPermission(Context context, int code) {
        String permission = toManifestPermission(code);
        return permission == null
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGranted(Context context, int code) {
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
        return Settings.canDrawOverlays(activity);
    }
}

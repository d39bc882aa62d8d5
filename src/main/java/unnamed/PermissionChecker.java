/*
 * Answers, with no prompt to the user, whether the CALL_PHONE runtime permission is held. The
 * class holds only static members, and its private constructor keeps it from being built.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the app may place calls through the phone's own line, which magic dial (dialling out
 * over the cellular network) and setting call forwarding from the phone need.
 */
public final class PermissionChecker {

    /** Hears that a permission check has finished. */
    public interface OnResultListener {
        void onResult();
    }

    private PermissionChecker() {
    }

    /** Whether the user granted the app to place phone calls. */
    public static boolean isGranted(Context context) {
        // Every result except PERMISSION_GRANTED, a denial included, counts as not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }
}

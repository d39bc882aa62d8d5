/*
 * Turns a plain granted/denied callback into one that tells a permanent denial apart from an
 * ordinary one. The split is made only on denial, by asking the system whether it would still show
 * a rationale for the permission's code.
 */
package unnamed;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Permission answers that tell apart a denial the system will still ask about from one it will
 * not ask about again ("don't ask again", or a second denial on newer systems): only the app's
 * settings screen can grant the latter.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    /** A permission request's answer, with the final denial told apart. */
    public interface PermissionCallback extends TransferTabListener.TransferTabCallback {
        void onPermissionDeniedForever();
    }

    /**
     * Wraps callback for a screen's permission fragment (TransferTabListener): a denial goes to
     * onPermissionDeniedForever when the system would not show its request dialog again for the
     * permission of number code (PermissionUtils' numbers), else to onPermissionDenied.
     */
    public static TransferTabListener.TransferTabCallback tellingDeniedForever(final Activity activity,
            final int code, final PermissionCallback callback) {
        return new TransferTabListener.TransferTabCallback() {
            @Override
            public void onPermissionGranted() {
                // A grant is passed straight through, with no extra check.
                callback.onPermissionGranted();
            }

            @Override
            public void onPermissionDenied() {
                // An unknown code throws here, at denial time, not when the wrapper is built.
                String permission = PermissionUtils.toManifestPermission(code);
                // A code with no runtime permission on this device (null) always counts as an
                // ordinary denial. After a denial, a false rationale answer means the system will
                // not show its dialog again.
                if (permission != null
                        && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    callback.onPermissionDeniedForever();
                } else {
                    callback.onPermissionDenied();
                }
            }
        };
    }
}

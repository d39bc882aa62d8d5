/*
 * Feedback toasts: errors stay up LENGTH_LONG, successes LENGTH_SHORT; the private constructor
 * leaves only static calls.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages telling the user how an action went.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showError(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showSuccess(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Wraps an Activity to show toasts. release drops the activity, so later messages are skipped
 * without notice.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * The screen that hosts the saved profiles list, as the presenter sees it: where it tells the
 * user what it did.
 */
public class ProfileHostView {

    private Activity activity;

    public ProfileHostView(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(String message) {
        // No toast is shown for a finishing screen, nor after release.
        if (activity != null && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    public void release() {
        activity = null;
    }
}

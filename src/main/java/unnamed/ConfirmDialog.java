/*
 * A platform AlertDialog that raises a shared static flag while it is shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The question asked before leaving a screen with unsaved changes (save, discard or stay). While
 * one is up, isOpen is set, so the main screen does not open a second screen behind it.
 */
public class ConfirmDialog extends AlertDialog {

    public static boolean isOpen;

    public ConfirmDialog(Context context) {
        super(context);
        // Dialog keeps a single dismiss listener, so a caller that sets its own replaces this one,
        // and the flag then stays up.
        setOnDismissListener(dialog -> isOpen = false);
    }

    @Override
    public void show() {
        isOpen = true;
        super.show();
    }
}

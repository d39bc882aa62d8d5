/*
 * Maps hardware key codes to dialer edits and navigation. Digits, star and pound are appended to
 * the address field, and back deletes its last character. Left and right go to an optional
 * listener, and F1 opens a three-choice dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import welsanor.com.root.R;

public class KeypadController {

    public static boolean handleKeyEvent(int keycode, DialerFragment dialerFragment, NavigationListener navigationListener) {
        boolean handled = false;
        // Covers KEYCODE_0 to KEYCODE_POUND; KEYCODE_5 gives i = 5, star gives 10, and pound gives
        // 11 and falls to the final branch.
        if (keycode >= KeyEvent.KEYCODE_0 && keycode <= KeyEvent.KEYCODE_POUND) {
            int i = keycode - KeyEvent.KEYCODE_0;
            if (i >= 0 && i <= 9) {
                dialerFragment.addressText.append("" + i);
            } else if (i == 10) {
                dialerFragment.addressText.append("*");
            } else {
                dialerFragment.addressText.append("#");
            }
            handled = true;
        } else if (keycode == KeyEvent.KEYCODE_BACK) {
            String content = dialerFragment.addressText.getText().toString();
            // An empty field leaves handled false, so the back key goes on to its default
            // handling.
            if (content.length() > 0) {
                dialerFragment.addressText.setText(content.substring(0, content.length() - 1));
                // Setting the text resets the cursor, so it is moved back to the end.
                dialerFragment.addressText.setSelection(dialerFragment.addressText.getText().length());
                handled = true;
            }
        } else if (keycode == KeyEvent.KEYCODE_CALL) {
            // The call key is consumed but does nothing here.
            handled = true;
        } else if (keycode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // A null listener is allowed; the key is still reported as handled.
            if (navigationListener != null) {
                navigationListener.onLeft();
            }
            handled = true;
        } else if (keycode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (navigationListener != null) {
                navigationListener.onRight();
            }
            handled = true;
        } else if (keycode == KeyEvent.KEYCODE_F1) {
            // handled stays false on this branch, so F1 is reported as not consumed even though
            // the dialog is shown.
            final AlertDialog.Builder builder = new AlertDialog.Builder(dialerFragment.getContext());
            final String[] items = {
                    dialerFragment.getString(R.string.blind),
                    dialerFragment.getString(R.string.consult),
                    dialerFragment.getString(R.string.back)
            };
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }

        return handled;
    }

    public static void disableInput(DialerFragment dialerFragment) {
        // Turning off focus as well stops the field from taking keyboard focus while input is
        // blocked.
        dialerFragment.addressText.setEnabled(false);
        dialerFragment.addressText.setFocusable(false);
    }

    public interface NavigationListener {
        void onLeft();
        void onRight();
    }
}

/*
 * Builds its keys in code as four rows of three buttons labelled from KEYS. A tap runs
 * onDigitPressed, which types the digit into the address field and then tells the listener; the
 * long press on 0 only types "+". type edits at the selection and ignores a missing or disabled
 * field.
 */
package unnamed;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welsanor.call.custom.views.AddressText;

/**
 * A telephone keypad (1-9, *, 0, #) that types into an address field, at its cursor. A long press
 * on 0 types "+". A listener, if set, hears every key (the call screen sends them as tones).
 */
public class DialpadView extends LinearLayout {

    public interface OnDigitListener {
        void onDigit(char digit);
    }

    /**
     * Read row by row: row r, column c shows KEYS[r * 3 + c], so row 3, column 2 is '#'.
     */
    public static final String KEYS = "123456789*0#";

    public AddressText addressWidget;
    private OnDigitListener digitListener;

    public DialpadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout keys = new LinearLayout(context);
            keys.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                // Width 0 with weight 1 gives each key a third of the row.
                keys.addView(createKey(KEYS.charAt(row * 3 + column)), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * The view of one key; its tag is the key's character.
     */
    protected View createKey(final char digit) {
        Button key = new Button(getContext());
        key.setText(String.valueOf(digit));
        key.setTag(digit);
        key.setOnClickListener(view -> onDigitPressed(digit));
        if (digit == '0') {
            // Returning true consumes the long press, so no click follows and '0' is not typed as
            // well.
            key.setOnLongClickListener(view -> {
                type('+');
                return true;
            });
        }
        return key;
    }

    /**
     * The field the keys type into; null for none.
     */
    public void setAddressWidget(AddressText addressWidget) {
        this.addressWidget = addressWidget;
    }

    public void setOnDigitListener(OnDigitListener digitListener) {
        this.digitListener = digitListener;
    }

    protected void onDigitPressed(char digit) {
        type(digit);
        // Reached even when type ignored the digit for want of an enabled field.
        if (digitListener != null) {
            digitListener.onDigit(digit);
        }
    }

    /**
     * Puts the character in place of the field's selection (at its cursor when nothing is
     * selected). A disabled field takes nothing.
     */
    private void type(char character) {
        if (addressWidget == null || !addressWidget.isEnabled()) {
            return;
        }
        Editable text = addressWidget.getText();
        // The getters return -1 without a cursor; clamping then inserts at the start.
        int start = Math.max(addressWidget.getSelectionStart(), 0);
        int end = Math.max(addressWidget.getSelectionEnd(), 0);
        if (text == null) {
            addressWidget.setText(String.valueOf(character));
            return;
        }
        // min/max allow a backwards selection. E.g. "123" with the cursor after "1" becomes "1523"
        // on '5'; with "23" selected it becomes "15".
        text.replace(Math.min(start, end), Math.max(start, end), String.valueOf(character));
    }
}

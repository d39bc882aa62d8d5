/*
 * The dialer's erase key works on the AddressText given by setAddressWidget; without one, or while
 * that field is disabled, neither handler does anything. A tap edits the field's Editable in
 * place, so the cursor and the other text stay as they were.
 */
package org.linphone.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.welsanor.call.custom.views.AddressText;

/**
 * The dialer's erase key: a tap deletes the character before the address field's cursor (or the
 * selected text), a long press empties the field.
 */
public class EraseButton extends AppCompatImageView implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null until setAddressWidget is called.
     */
    private AddressText address;

    public EraseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    public void setAddressWidget(AddressText address) {
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        if (address == null || !address.isEnabled()) {
            return;
        }
        Editable text = address.getText();
        if (text == null || text.length() == 0) {
            return;
        }
        int start = address.getSelectionStart();
        int end = address.getSelectionEnd();
        // A negative selection means the field has no cursor; it is treated as a cursor at the
        // end.
        if (start < 0 || end < 0) {
            start = end = text.length();
        }
        // min and max cover a selection made backwards. With "12345" and the cursor after "3",
        // nothing is selected and "3" is deleted, leaving "1245".
        if (start != end) {
            text.delete(Math.min(start, end), Math.max(start, end));
        } else if (start > 0) {
            text.delete(start - 1, start);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (address == null || !address.isEnabled()) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
        address.setText("");
        // Consuming the long press keeps the release from also counting as a tap.
        return true;
    }
}

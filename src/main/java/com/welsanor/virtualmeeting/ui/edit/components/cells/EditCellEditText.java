/*
 * A text-field cell that maps one meeting text field, chosen by content type, to a String and
 * reports each edit. The converter, by default Companion.textFor, reads the title, description,
 * location or company and turns null into an empty string. Every change reaches afterTextChanged,
 * which calls updateOutValue with doNotify set to the inverse of ignoreChanges. applyValue writes
 * text inside a Bracket.run call whose begin and end functions set and clear that flag, so text
 * set in code is passed out without notification, while user typing notifies.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.welsanor.frsiplibrary.utilities.KUtilsKt;
import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.Bracket;
import unnamed.Logger;
import kotlin.Lazy;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

/**
 * Cell with a text input field.
 */
public final class EditCellEditText extends EditCellAbs<VirtualMeeting, String> {

    public static final Companion COMPANION = new Companion();

    /**
     * Created on first access; full width and content height.
     */
    public static final Lazy<FrameLayout.LayoutParams> defaultLayoutParams2 = kotlin.LazyKt.lazy(() ->
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));

    /**
     * True while applyValue writes text; the watcher reads it to decide whether updateOutValue
     * notifies.
     */
    public final AtomicBoolean ignoreChanges = new AtomicBoolean(false);
    public TextInputEditText editText;
    public TextInputLayout inputLayout;

    public Function2<ContentType, VirtualMeeting, String> inputOutputConverter =
            (type, meeting) -> COMPANION.textFor(type, meeting);

    public EditCellEditText(Context context) {
        this(context, null);
    }

    public EditCellEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditCellEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.VirtualMeetingTheme_Detail_Cell);
    }

    public EditCellEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        Logger.log("VirtualMeetingTheme_Detail_Cell: " + R.style.VirtualMeetingTheme_Detail_Cell +
                ", actual defStyleRes:" + defStyleRes);
        Logger.log("VirtualMeetingTheme.Cell.Root: " + R.style.VirtualMeetingTheme_Cell_Root +
                ", actual defStyleAttr:" + defStyleAttr);

        View.inflate(getContext(), R.layout.view_editcell_edittext, this);

        editText = findViewById(R.id.edtEditText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void afterTextChanged(Editable s) {
                final String value = s != null ? s.toString() : "";
                // Every change, typed or set in code, updates the out value; only the notify flag
                // differs.
                updateOutValue(value, !ignoreChanges.get());
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        inputLayout = findViewById(R.id.tilEditInput);

        // The content type is read once, here; setInputType replaces the layout's input type with
        // plain text that capitalizes sentences.
        if (getContentType() == ContentType.DESCRIPTION) {
            //  Capitalize sentences in description input
            this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
    }

    /**
     * @param text Error description for input field.
     */
    public final void setError(String text) {
        inputLayout.setError(text);
    }

    /**
     * Removes error from text field.
     */
    public final void clearError() {
        inputLayout.setError(null);
    }

    @Override
    public void setAllowModify(boolean value) {
        // Editability is controlled through focus and long press, so the field stays enabled and
        // keeps its look; setEnabled handles the disabled state.
        editText.setFocusable(value);
        editText.setFocusableInTouchMode(value);
        editText.setLongClickable(value);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Focus is dropped first so the keyboard is not left open for a field that can no longer
        // take input.
        if (!enabled && editText.hasFocus()) {
            //  Drop focus and hide the keyboard when disabled
            editText.clearFocus();
            KUtilsKt.hideKeyboard(editText);
        }

        inputLayout.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setInputOutputCellConverter(Function2<? super ContentType, ? super VirtualMeeting, ? extends String> value) {
        this.inputOutputConverter = (Function2<ContentType, VirtualMeeting, String>) value;
    }

    @Override
    public Function2<ContentType, VirtualMeeting, String> getInputOutputCellConverter() {
        return this.inputOutputConverter;
    }

    @Override
    public void setTitle(String value) {
        this.inputLayout.setHint(value);
    }

    //region text property
    @Override
    public void applyValue(String value) {
        //  Avoid triggering because of change if same
        if (!Intrinsics.areEqual(getText(), value)) {
            // Skipped when the text already matches, so no updateOutValue runs and the cursor does
            // not move; for example, a field holding "abc" and a value "abc" does nothing, while a
            // value "abd" rewrites the field.
            Bracket.run(() -> COMPANION.beginIgnore(this),
                    unused -> COMPANION.endIgnore(this, unused),
                    () -> COMPANION.applyText(this, value));
        }
    }

    private CharSequence getText() {
        // String.valueOf turns the Editable into a String, so the equality check in applyValue
        // compares content, not the Editable object.
        return String.valueOf(editText.getText());
    }

    private void setText(CharSequence text) {
        editText.setText(text);
        // The cursor goes to the end of the new text, for example position 5 after "Hello"; null
        // text puts it at 0.
        if (text != null) {
            editText.setSelection(text.length());
        } else {
            editText.setSelection(0);
        }
    }
    //endregion

    public static final class Companion {
        static String textFor(ContentType contentType, VirtualMeeting meeting) {
            // INVALID means no content type was set and throws; types without a case here are
            // logged and give an empty string.
            switch (contentType) {
                case INVALID:
                    throw new IllegalStateException("contentType is not set");

                case TITLE: {
                    final String title = meeting.getTitle();
                    return title != null ? title : "";
                }

                case DESCRIPTION: {
                    final String description = meeting.getDescription();
                    return description != null ? description : "";
                }

                case LOCATION: {
                    final String location = meeting.getLocation();
                    return location != null ? location : "";
                }

                case COMPANY: {
                    final String company = meeting.getCompany();
                    return company != null ? company : "";
                }

                default:

                    Logger.log("not-recognized contentType: " + contentType + ", %{super.cus");

                    return "";
            }
        }

        static Unit beginIgnore(EditCellEditText cell) {
            // Raised before applyText and lowered by endIgnore, which Bracket.run receives as its
            // begin and end functions.
            cell.ignoreChanges.set(true);
            return Unit.INSTANCE;
        }

        static Unit endIgnore(EditCellEditText cell, Unit unit) {
            cell.ignoreChanges.set(false);
            return Unit.INSTANCE;
        }

        static Unit applyText(EditCellEditText cell, String text) {
            cell.setText(text);
            return Unit.INSTANCE;
        }
    }
}

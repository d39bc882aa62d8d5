/*
 * Wraps the platform's android.widget.NumberPicker in a LinearLayout and reports changes through
 * its own OnChangeListener. Scrolling by the user reaches notifyChange through the wheel's
 * listener; setRange and setCurrent compare the value before and after and call notifyChange
 * themselves. notifyChange drops any change where the old and new values are equal.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Picks a whole number from a range, each number shown with an optional label (month names, day
 * numbers); a spinning wheel (the platform's number picker) inside a layout, so it can be placed
 * like any other view. The listener hears every change, from the user or from setCurrent.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final android.widget.NumberPicker wheel;
    private OnChangeListener listener;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        wheel = new android.widget.NumberPicker(context);
        // Keeps the wheel's text field from taking focus, so tapping the wheel does not bring up
        // the keyboard.
        wheel.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        wheel.setOnValueChangedListener((picker, oldVal, newVal) -> notifyChange(oldVal, newVal));
        addView(wheel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void notifyChange(int oldVal, int newVal) {
        // Reports only real changes, so clamping or setting the same value stays silent.
        if (listener != null && oldVal != newVal) {
            listener.onValueChange(this, oldVal, newVal);
        }
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public void setRange(int start, int end) {
        setRange(start, end, null);
    }

    /**
     * Numbers start to end, shown with the labels (one per number) when given. A current value
     * outside the new range moves to its nearest end.
     */
    public void setRange(int start, int end, String[] labels) {
        int old = wheel.getValue();
        // The old labels are cleared before the bounds change, so they are never paired with a
        // range they do not fit.
        wheel.setDisplayedValues(null);
        // The platform picker rejects negative bounds, so start and end must be 0 or more; it also
        // pulls the current value into the new range.
        wheel.setMinValue(start);
        wheel.setMaxValue(end);
        if (labels != null) {
            // One label per number. With start 1, end 12 and three labels, the wheel shows the
            // three labels and then "4" to "12"; extra labels are ignored.
            String[] shown = new String[end - start + 1];
            for (int i = 0; i < shown.length; i++) {
                shown[i] = i < labels.length ? labels[i] : String.valueOf(start + i);
            }
            wheel.setDisplayedValues(shown);
        }
        // Tells the listener when narrowing the range moved the current value.
        notifyChange(old, wheel.getValue());
    }

    public int getCurrent() {
        return wheel.getValue();
    }

    public void setCurrent(int current) {
        int old = wheel.getValue();
        wheel.setValue(current);
        // Compares against the value the wheel actually kept, so the listener hears the result of
        // setValue, not the argument.
        notifyChange(old, wheel.getValue());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // LinearLayout does not pass setEnabled on to its children, so the wheel is switched by
        // hand.
        wheel.setEnabled(enabled);
    }
}

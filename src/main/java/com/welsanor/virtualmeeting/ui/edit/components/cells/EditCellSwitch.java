/*
 * A toggle cell whose switch state is its Boolean out value and whose optional description line is
 * computed from that state. The constructor reads android:checked from the attributes and style,
 * defaulting to true, and sets the switch before attaching the root click handler. A click on the
 * root flips the switch and passes the new state to updateOutValue. applyValue recomputes the
 * description through descriptionUpdater; the switch is set by setInitialSwitch and by clicks.
 */
package com.welsanor.virtualmeeting.ui.edit.components.cells;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.switchmaterial.SwitchMaterial;

import kotlin.jvm.functions.Function3;

/**
 * Custom cell for readable switch
 */
public final class EditCellSwitch extends EditCellAbs<Boolean, Boolean> {

    public final LinearLayout rootLayout;
    public final AppCompatTextView titleView;
    public final AppCompatTextView descriptionView;
    public final SwitchMaterial switchView;

    /**
     * Called with the content type, this cell and the on state; a null updater, or a null or empty
     * result, hides the description.
     */
    public Function3<? super ContentType, ? super EditCellSwitch, ? super Boolean, String> descriptionUpdater;
    /**
     * When true, clicks still toggle and report the value, but with notification off.
     */
    public boolean suppressNotify;

    public EditCellSwitch(Context context) {
        this(context, null);
    }

    public EditCellSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditCellSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, R.style.VirtualMeetingTheme_Detail_Cell);
    }

    public EditCellSwitch(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        /*
        The resource ID of a style to use to populate attributes not defined
        in the base theme (see themeAttributes) or the XML file.
        */
        //noinspection ConstantConditions
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.EditCellSwitch, defStyleAttr, defStyleRes);

        final boolean initialCheck = typedArray.getBoolean(
                R.styleable.EditCellSwitch_android_checked, true);
        // Recycled right after the single read, as TypedArray requires.
        typedArray.recycle();

        View root = inflate(context,
                R.layout.component_title_value_switch_cell, this);
        rootLayout = root.findViewById(R.id.llAutoDialOut);

        this.titleView = root.findViewById(R.id.switchTitle);
        this.descriptionView = root.findViewById(R.id.switchDescription);
        this.switchView = root.findViewById(R.id.switchCellSwitch);

        setInitialSwitch(initialCheck);

        rootLayout.setOnClickListener(v -> onRootClick(EditCellSwitch.this, v));
    }

    private String getTitle() {
        return titleView.getText().toString();
    }

    @Override
    public void setTitle(String value) {
        titleView.setText(value);
    }

    private String getDescription() {
        return descriptionView.getText().toString();
    }

    private void setDescription(String value) {
        // GONE rather than INVISIBLE, so an empty description takes no space in the row.
        descriptionView.setVisibility(value == null || value.length() == 0 ? GONE : VISIBLE);
        descriptionView.setText(value);
    }

    @Override
    public void setAllowModify(boolean value) {
        // Only the root row's clickability changes; the switch view is not touched here.
        rootLayout.setClickable(value);
    }

    @Override
    public Boolean getOutValue() {
        // Read straight from the switch, so it reflects the latest click or setInitialSwitch call.
        return switchView.isChecked();
    }

    @Override
    public void applyValue(Boolean value) {
        refreshDescription(value);
    }

    public final void setInitialSwitch(boolean initialCheck) {
        this.switchView.setChecked(initialCheck);
    }

    public void refreshDescription(boolean isOn) {
        final Function3<? super ContentType, ? super EditCellSwitch, ? super Boolean, String> updater;
        updater = this.descriptionUpdater;

        final String newValue;
        // The updater receives the passed state, not the switch's current state.
        newValue = updater != null ? updater.invoke(getContentType(), this, isOn) : null;
        applyDescription(newValue);
    }

    public final void applyDescription(String value) {
        setDescription(value);
    }

    @SuppressWarnings("unchecked")
    public final Function3<ContentType, EditCellSwitch, Boolean, String> getDescriptionUpdater() {
        return (Function3<ContentType, EditCellSwitch, Boolean, String>) this.descriptionUpdater;
    }

    public final void setDescriptionUpdater(
            Function3<? super ContentType, ? super EditCellSwitch, ? super Boolean, String> value) {
        this.descriptionUpdater = value;
    }

    private static void onRootClick(EditCellSwitch cell, View v) {
        //  Toggle the switch and report the new value
        cell.switchView.setChecked(!cell.switchView.isChecked());
        // Example: with an unchecked switch and suppressNotify false, the click checks it and
        // calls updateOutValue(true, true).
        cell.updateOutValue(cell.switchView.isChecked(), cell.suppressNotify ? false : true);
    }
}

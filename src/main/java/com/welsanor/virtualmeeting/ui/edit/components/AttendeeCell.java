/*
 * Shows one attendee as a row of name, email and formatted access code, hiding any of these text
 * views whose text is empty, with a remove button whose visibility follows setEditing. A caller
 * builds the cell, calls setAttendee to fill it and bind the remove click, and sets
 * onDeleteListener, which the click then invokes with the attendee bound at the last setAttendee
 * call. Every cell takes its layout params from the nested Companion, which hands out one
 * FrameLayout.LayoutParams object kept in a static field.
 */
package com.welsanor.virtualmeeting.ui.edit.components;

import com.welsanor.virtualmeeting.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.welsanor.virtualmeeting.data.model.Attendee;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import unnamed.Logger;
import kotlin.Unit;

/**
 * Cell showing one attendee, with a remove button that is shown while editing.
 */
public class AttendeeCell extends RelativeLayout {
    public static final class Companion {
        // shares one layout params instance between all cells
        public final synchronized FrameLayout.LayoutParams obtainLayoutParams(Context ctx) {
            // Every cell gets this same instance, so changing its fields changes the layout of
            // every cell. synchronized keeps two
            // threads from each creating their own instance.
            FrameLayout.LayoutParams params = AttendeeCell.access$getSharedLayoutParams$cp();
            // The first call creates params with width MATCH_PARENT and height WRAP_CONTENT, and
            // every later call returns that same object.
            if (params == null) {
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                AttendeeCell.access$setSharedLayoutParams$cp(params);
            }
            return params;
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public final AppCompatTextView nameView;

    public final AppCompatTextView emailView;

    public final AppCompatTextView accessCodeView;

    public final AppCompatImageView removeButton;

    public final AppCompatImageView avatarView;

    /**
     * Null until setOnDeleteListener is called; a remove click with no listener set does nothing.
     */
    public Function1<? super Attendee, Unit> onDeleteListener;

    /**
     * The attendee from the last setAttendee call, null before the first call.
     */
    public Attendee attendee;

    public static final AttendeeCell.Companion Companion = new AttendeeCell.Companion(null);

    public static final int roleAttendeeRes = R.string.virtual_meeting_attendee_role_attendee;

    public static final int roleOrganizerRes = R.string.virtual_meeting_attendee_role_organizer;

    public static final int roleOtherRes = R.string.virtual_meeting_attendee_role_other;

    /**
     * Starts null and is filled on the first obtainLayoutParams call, then kept for as long as the
     * class is loaded.
     */
    public static FrameLayout.LayoutParams sharedLayoutParams;

    public static final FrameLayout.LayoutParams access$getSharedLayoutParams$cp() {
        return sharedLayoutParams;
    }

    public static final void access$setSharedLayoutParams$cp(FrameLayout.LayoutParams layoutParams) {
        sharedLayoutParams = layoutParams;
    }

    public AttendeeCell(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        // Inflating with this as root attaches the layout's children to this cell and returns this
        // cell, so the lookups below search its own children.
        View v = View.inflate(ctx, R.layout.component_attendee_cell, this);
        // Replaces any layout params derived from attrs with the shared instance.
        this.setLayoutParams(Companion.obtainLayoutParams(ctx));
        this.nameView = v.findViewById(R.id.attendeeName);
        this.emailView = v.findViewById(R.id.attendeeEmail);
        this.accessCodeView = v.findViewById(R.id.tvAccessCode);
        this.removeButton = v.findViewById(R.id.attendeeRemove);
        this.avatarView = v.findViewById(R.id.avatarImageView);
    }

    public AttendeeCell(Context ctx, AttributeSet attrs,
                        int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask marks attrs as omitted, so it is passed as null; other bits change
        // nothing.
        this(ctx, (mask & 2) != 0 ? null : attrs);
    }

    public final void setTextOrHide(TextView textView, CharSequence text) {
        // Null and zero-length text hide the view with GONE so it takes no space; whitespace-only
        // text such as a single space still counts and is shown.
        if (text != null && text.length() != 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            return;
        }

        textView.setVisibility(View.GONE);
    }

    public final void setAttendee(Attendee attendee) {
        String accessCodeStr;
        Logger.debug("setAttendee: " + attendee);
        this.setTextOrHide(this.nameView, attendee.getAttendeeName());
        this.setTextOrHide(this.emailView, attendee.getAttendeeEmail());
        CharSequence accessCode = attendee.getAccessCode();
        // With a null or empty code, the empty string reaches setTextOrHide and hides the view,
        // instead of showing the format string with a blank code.
        if (accessCode != null && accessCode.length() != 0) {
            accessCodeStr = this.getContext().getString(R.string.vm_access_code, attendee.getAccessCode());
        } else {
            accessCodeStr = "";
        }

        this.setTextOrHide(this.accessCodeView, accessCodeStr);
        this.attendee = attendee;
        // Each call replaces the previous click listener, and the lambda captures this call's
        // attendee, so a click reports the attendee shown at that moment.
        this.removeButton.setOnClickListener(view -> setAttendee$lambda$4$lambda$3(this, attendee, view));
    }

    public final void setEditing(boolean editing) {
        byte visibility;
        if (editing) {
            // 0 is View.VISIBLE and 8 is View.GONE, so outside editing the remove button leaves no
            // gap in the row.
            visibility = 0;
        } else {
            visibility = 8;
        }

        this.removeButton.setVisibility(visibility);
    }

    public final void setOnDeleteListener(Function1<? super Attendee, Unit> listener) {
        this.onDeleteListener = listener;
    }

    public static final void setAttendee$lambda$4$lambda$3(AttendeeCell this$0, Attendee $attendee, View view) {
        // The listener is read at click time, so one set after setAttendee still receives the
        // click.
        Function1 listener = this$0.onDeleteListener;
        if (listener != null) {
            listener.invoke($attendee);
        }

    }
}

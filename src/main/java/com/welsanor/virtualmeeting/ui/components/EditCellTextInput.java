/*
 * Wraps an edit field in a TextInputLayout with error and hint display switched on, adding a
 * content type, an editable switch and a value populator. Text, hint and focus changes go to the
 * EditText that getEditView finds at child index 0, and those steps are skipped when that child is
 * missing or is not an EditText. valuePopulator holds a function from a VirtualMeeting to display
 * text, which this class only stores.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;

public final class EditCellTextInput extends TextInputLayout {
   public ContentType contentType;
   public boolean editable = true;
   public Function1<? super VirtualMeeting, ? extends CharSequence> valuePopulator;

   public EditCellTextInput(Context context) {
      // The masks work as in the six-argument constructor: 14 makes attrs null and both style
      // values 0, 12 keeps attrs, and 8 keeps attrs and defStyleAttr.
      this(context, (AttributeSet)null, 0, 0, 14, (DefaultConstructorMarker)null);
   }

   public EditCellTextInput(Context context, AttributeSet attrs) {
      this(context, attrs, 0, 0, 12, (DefaultConstructorMarker)null);
   }

   public EditCellTextInput(Context context, AttributeSet attrs, int defStyleAttr) {
      this(context, attrs, defStyleAttr, 0, 8, (DefaultConstructorMarker)null);
   }

   public EditCellTextInput(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
      // defStyleRes is not passed to the superclass.
      super(context, attributeSet, defStyleAttr);
      this.setErrorEnabled(true);
      this.setHintEnabled(true);
   }

   public EditCellTextInput(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
      this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
   }

   public final ContentType getContentType() {
      return this.contentType;
   }

   public final EditText getEditView() {
      // Only child 0 is checked; other children are never searched.
      View child = this.getChildAt(0);
      EditText editView;
      if (child instanceof EditText) {
         editView = (EditText)child;
      } else {
         editView = null;
      }

      return editView;
   }

   public final boolean getEditable() {
      return this.editable;
   }

   public final CharSequence getText() {
      EditText it = this.getEditView();
      Editable text;
      if (it != null) {
         text = it.getText();
      } else {
         text = null;
      }

      // Gives an empty string rather than null, both without an edit view and when the view has no
      // text.
      return text != null ? String.valueOf(text) : "";
   }

   public final Function1<VirtualMeeting, CharSequence> getValuePopulator() {
      return (Function1<VirtualMeeting, CharSequence>)this.valuePopulator;
   }

   public final void setContentType(ContentType value) {
      if (this.contentType != value) {
         // The type is stored before the child is checked, so without an edit view the hint is
         // never applied, and a later call with the same type is skipped by the equality test.
         this.contentType = value;
         EditText it = this.getEditView();
         if (it != null) {
            CharSequence hint;
            if (value != null) {
               int titleStringId = value.getTitleStringId();
               hint = this.getContext().getText(titleStringId);
            } else {
               hint = null;
            }

            it.setHint(hint);
         }
      }

   }

   public final void setEditable(boolean value) {
      // Focus is switched on the layout and on the edit view alike, so with false neither of them
      // can take focus.
      this.setFocusable(value);
      this.setFocusableInTouchMode(value);
      this.editable = value;
      EditText it = this.getEditView();
      if (it != null) {
         it.setFocusable(value);
         it.setFocusableInTouchMode(value);
         this.editable = value;
      }

   }

   public final void setText(CharSequence value) {
      // Does nothing when there is no edit view.
      EditText editView = this.getEditView();
      if (editView != null) {
         editView.setText(value);
      }

   }

   public final void setValuePopulator(Function1<? super VirtualMeeting, ? extends CharSequence> valuePopulator) {
      this.valuePopulator = valuePopulator;
   }
}

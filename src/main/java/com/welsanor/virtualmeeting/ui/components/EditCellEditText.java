/*
 * Input field for one meeting detail whose hint follows its ContentType. The four-argument
 * constructor reads an optional contentType index from XML attributes and maps it onto
 * ContentType.values(); setContentType then loads that type's title string as the hint.
 * valuePopulator holds a function from a VirtualMeeting to display text, which this class only
 * stores.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.ui.ContentType;
import com.google.android.material.textfield.TextInputEditText;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class EditCellEditText extends TextInputEditText {
   public ContentType contentType;
   public Function1<? super VirtualMeeting, ? extends CharSequence> valuePopulator;

   public EditCellEditText(Context context) {
      // Mask 14 sets bits 2, 4 and 8, so attrs becomes null and both style values 0; mask 12 keeps
      // attrs, and mask 8 keeps attrs and defStyleAttr.
      this(context, (AttributeSet)null, 0, 0, 14, (DefaultConstructorMarker)null);
   }

   public EditCellEditText(Context context, AttributeSet attrs) {
      this(context, attrs, 0, 0, 12, (DefaultConstructorMarker)null);
   }

   public EditCellEditText(Context context, AttributeSet attrs, int defStyleAttr) {
      this(context, attrs, defStyleAttr, 0, 8, (DefaultConstructorMarker)null);
   }

   public EditCellEditText(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
      // Only context and attrs reach the superclass; the two style values are used only when
      // reading attributes below.
      super(context, attributeSet);
      TypedArray attr = context.getTheme().obtainStyledAttributes(attributeSet, R.styleable.EditCellTextInput, defStyleAttr, defStyleRes);
      int contentTypeIndex = attr.getInt(R.styleable.EditCellEditText_contentType, -1);
      // -1 means the attribute is absent. Any other value indexes values() through getOrNull, so
      // an out-of-range index yields null and leaves the type unset, while index 2 gives COMPANY.
      if (contentTypeIndex != -1) {
         this.setContentType(ArraysKt.getOrNull(ContentType.values(), contentTypeIndex));
      }

      Unit unit = Unit.INSTANCE;
      // The TypedArray is recycled once its one value has been read.
      attr.recycle();
   }

   public EditCellEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mask, DefaultConstructorMarker marker) {
      this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr, (mask & 8) != 0 ? 0 : defStyleRes);
   }

   public final ContentType getContentType() {
      return this.contentType;
   }

   public final Function1<VirtualMeeting, CharSequence> getValuePopulator() {
      return (Function1<VirtualMeeting, CharSequence>)this.valuePopulator;
   }

   public final void setContentType(ContentType value) {
      // Setting the current value again does nothing; null clears the hint.
      if (this.contentType != value) {
         this.contentType = value;
         CharSequence hint;
         if (value != null) {
            int titleStringId = value.getTitleStringId();
            hint = this.getContext().getText(titleStringId);
         } else {
            hint = null;
         }

         this.setHint(hint);
      }

   }

   public final void setValuePopulator(Function1<? super VirtualMeeting, ? extends CharSequence> value) {
      this.valuePopulator = value;
   }
}

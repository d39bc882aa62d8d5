/*
 * Shows one contact in search results as a RelativeLayout row inflated from
 * component_attendee_search_cell. setContact writes the contact's name, phone and email into the
 * bound text views, hiding each empty one, and installs a click handler that hands the contact to
 * the selection listener. Every cell built through the constructor shares one lazily created
 * LayoutParams object kept in a static field.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import unnamed.ComponentAttendeeSearchCellBinding;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.OnContactSelectedListener;

public class ContactSearchCell<C extends BaseContact> extends RelativeLayout {
   /**
    * Holds the inflated child views; assigned once in the constructor.
    */
   public ComponentAttendeeSearchCellBinding binding;
   public static final ContactSearchCell.Companion Companion = new ContactSearchCell.Companion((DefaultConstructorMarker)null);
   public static RelativeLayout.LayoutParams defaultLayoutParams;

   public ContactSearchCell(Context context, AttributeSet attrs) {
      super(context, attrs);
      // Inflating with this cell as root attaches the layout's views to it before bind looks them
      // up.
      this.binding = ComponentAttendeeSearchCellBinding.bind(View.inflate(context, R.layout.component_attendee_search_cell, this));
      this.setLayoutParams(ContactSearchCell.Companion.createLayoutParams(Companion, context));
   }

   /**
    * Bit 2 of mask replaces attrs with null.
    */
   public ContactSearchCell(Context context, AttributeSet attrs, int mask, DefaultConstructorMarker marker) {
      this(context, (mask & 2) != 0 ? null : attrs);
   }

   public static final RelativeLayout.LayoutParams getDefaultLayoutParams() {
      return defaultLayoutParams;
   }

   public static final void setDefaultLayoutParams(RelativeLayout.LayoutParams params) {
      ContactSearchCell.defaultLayoutParams = params;
   }

   /**
    * With a null listener the click does nothing.
    */
   public static final void onContactClick(OnContactSelectedListener listener, BaseContact contact, View view) {
      if (listener != null) {
         listener.onContactSelected(contact);
      }
   }

   /**
    * The text is set even when empty, so a value left from an earlier contact is cleared.
    */
   public final void setTextOrHide(TextView textView, CharSequence string) {
      textView.setText(string);
      boolean isEmpty;
      if (string != null && string.length() != 0) {
         isEmpty = false;
      } else {
         isEmpty = true;
      }

      int visibility;
      if (isEmpty) {
         // 8 is View.GONE, so an empty field also gives up its space; 0 is View.VISIBLE. Null or
         // "" hides the view, while any text of length one or more shows it.
         visibility = 8;
      } else {
         visibility = 0;
      }

      textView.setVisibility(visibility);
   }

   /**
    * Each call overwrites text, visibility and the click handler, so a cell can be bound again to
    * another contact.
    */
   public void setContact(C contact, OnContactSelectedListener onContactSelected) {
      ComponentAttendeeSearchCellBinding binding = this.binding;
      AppCompatTextView textView = binding.attendeeName;
      this.setTextOrHide(textView, contact.getFullName());
      textView = binding.attendeePhone;
      this.setTextOrHide(textView, contact.getPhoneNumber());
      textView = binding.attendeeEmail;
      this.setTextOrHide(textView, contact.getEmail());
      // The lambda captures this call's contact and listener, replacing the handler from any
      // earlier call.
      this.setOnClickListener(view -> onContactClick(onContactSelected, contact, view));
   }

   public static final class Companion {
      public Companion() {
      }

      public static final RelativeLayout.LayoutParams createLayoutParams(ContactSearchCell.Companion companion, Context context) {
         return companion.getOrCreateLayoutParams(context);
      }

      // All cells share one lazily created LayoutParams instance
      public final RelativeLayout.LayoutParams getOrCreateLayoutParams(Context context) {
         RelativeLayout.LayoutParams params = ContactSearchCell.getDefaultLayoutParams();
         if (params == null) {
            // Full parent width and wrap-content height. Changing this
            // instance changes every cell that uses it.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            ContactSearchCell.setDefaultLayoutParams(params);
         }

         return params;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}

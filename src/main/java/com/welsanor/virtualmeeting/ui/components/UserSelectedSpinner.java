/*
 * A spinner that tells its listener whether a selection came from the user. performClick marks the
 * next selection as user-made and reports the click; the internal listener passes that mark to
 * onUserItemSelected and then clears it, so selections made in code arrive with false. The
 * user-aware path is used only when the listener given to setOnItemSelectedListener implements
 * OnUserSelectedListener; other listeners are installed unchanged.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class UserSelectedSpinner extends AppCompatSpinner {
   /**
    * Non-null only while an OnUserSelectedListener is installed.
    */
   public UserSelectedSpinner.OnUserSelectedListener userListener;
   /**
    * Set by performClick and cleared after each selection callback; it stays true until the next
    * callback, whatever triggers that callback.
    */
   public boolean userSelected;
   public final AdapterView.OnItemSelectedListener internalListener = new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         UserSelectedSpinner.OnUserSelectedListener listener = UserSelectedSpinner.this.userListener;
         if (listener != null) {
            listener.onUserItemSelected(parent, view, UserSelectedSpinner.this.userSelected, position, id);
         }

         // Cleared after the listener call, so the next selection made in code reports false.
         UserSelectedSpinner.this.userSelected = false;
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
         UserSelectedSpinner.OnUserSelectedListener listener = UserSelectedSpinner.this.userListener;
         if (listener != null) {
            listener.onNothingSelected(parent);
         }

      }
   };

   @Override
   public boolean performClick() {
      // Set before super.performClick opens the dropdown, so the flag is in place by the time the
      // user picks an item.
      this.userSelected = true;
      UserSelectedSpinner.OnUserSelectedListener listener = this.userListener;
      if (listener != null) {
         listener.onSpinnerClick();
      }

      return super.performClick();
   }

   @Override
   public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
      // Installing a plain listener clears userListener, so onSpinnerClick stops being called.
      if (listener instanceof UserSelectedSpinner.OnUserSelectedListener) {
         super.setOnItemSelectedListener(this.internalListener);
         this.userListener = (UserSelectedSpinner.OnUserSelectedListener)listener;
      } else {
         super.setOnItemSelectedListener(listener);
         this.userListener = null;
      }

   }

   public UserSelectedSpinner(Context context) {
      // Mask 2 sets bit 2, so attrs is null and defStyleAttr is the spinner style.
      this(context, (AttributeSet)null, androidx.appcompat.R.attr.spinnerStyle, 2, (DefaultConstructorMarker)null);
   }

   public UserSelectedSpinner(Context context, AttributeSet attrs) {
      // Mask 0 keeps attrs and the spinner style attribute.
      this(context, attrs, androidx.appcompat.R.attr.spinnerStyle, 0, (DefaultConstructorMarker)null);
   }

   public UserSelectedSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   public UserSelectedSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
      // Bit 4 would replace defStyleAttr with 0; neither delegating constructor sets it.
      this(context, (mask & 2) != 0 ? null : attrs, (mask & 4) != 0 ? 0 : defStyleAttr);
   }

   public interface OnUserSelectedListener extends AdapterView.OnItemSelectedListener {
      @Override
      default void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
         DefaultImpls.onItemSelected(this, parent, view, position, id);
      }

      @Override
      default void onNothingSelected(AdapterView<?> parent) {
         DefaultImpls.onNothingSelected(this, parent);
      }

      /**
       * By default the user flag is dropped and the call forwards to onItemSelected, so an
       * implementer overriding only onItemSelected still hears every selection.
       */
      default void onUserItemSelected(AdapterView<?> parent, View view, boolean userSelected, int position, long id) {
         DefaultImpls.onUserItemSelected(this, parent, view, userSelected, position, id);
      }

      default void onSpinnerClick() {
         DefaultImpls.onSpinnerClick(this);
      }

      // Default bodies of the listener methods
      public final class DefaultImpls {
         public static void onItemSelected(UserSelectedSpinner.OnUserSelectedListener listener, AdapterView<?> parent, View view, int position, long id) {
         }

         /**
          * A user pick at position 3 arrives here as onUserItemSelected(parent, view, true, 3, id)
          * and is forwarded as onItemSelected(parent, view, 3, id).
          */
         public static void onUserItemSelected(UserSelectedSpinner.OnUserSelectedListener listener, AdapterView<?> parent, View view, boolean userSelected, int position, long id) {
            listener.onItemSelected(parent, view, position, id);
         }

         public static void onNothingSelected(UserSelectedSpinner.OnUserSelectedListener listener, AdapterView<?> parent) {
         }

         public static void onSpinnerClick(UserSelectedSpinner.OnUserSelectedListener listener) {
         }
      }
   }
}

/*
 * Abstract FrameLayout base for one contact row in search results; subclasses show a contact and
 * report selection through the listener given to setContact.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welsanor.virtualmeeting.data.contacts.BaseContact;

import unnamed.OnContactSelectedListener;

public abstract class BaseContactSearchCell<C extends BaseContact> extends FrameLayout {
   public BaseContactSearchCell(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public abstract void setContact(BaseContact contact, OnContactSelectedListener listener);
}

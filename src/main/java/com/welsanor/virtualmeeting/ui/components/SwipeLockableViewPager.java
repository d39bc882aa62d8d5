/*
 * A ViewPager that can stop responding to user swipes. While swipeLocked is true it reports that
 * it cannot scroll in either direction, declines to intercept touches so that child views receive
 * them, and does not consume touch events itself; with the flag false each of these calls goes to
 * ViewPager. Only these touch and scroll queries are overridden.
 */
package com.welsanor.virtualmeeting.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public final class SwipeLockableViewPager extends ViewPager {
   public boolean swipeLocked;

   public SwipeLockableViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public boolean canScrollHorizontally(int direction) {
      if (!this.swipeLocked) {
         return super.canScrollHorizontally(direction);
      } else {
         return false;
      }
   }

   @Override
   public boolean canScrollVertically(int direction) {
      if (!this.swipeLocked) {
         return super.canScrollVertically(direction);
      } else {
         return false;
      }
   }

   public final boolean getSwipeLocked() {
      return this.swipeLocked;
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      if (!this.swipeLocked) {
         return super.onInterceptTouchEvent(event);
      } else {
         return false;
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (!this.swipeLocked) {
         return super.onTouchEvent(event);
      } else {
         return false;
      }
   }

   /**
    * The new value applies from the next touch event or scroll query onward.
    */
   public final void setSwipeLocked(boolean swipeLocked) {
      this.swipeLocked = swipeLocked;
   }
}

/*
 * Hosts a ContactSearchFragment in an activity whose whole content is a single FrameLayout built
 * in code. onCreate gives that layout the id view_id_1, passes the launching intent's extras to
 * the fragment as its arguments, and replaces the layout's content with the fragment under the
 * fragment's own tag.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welsanor.virtualmeeting.R;
import com.welsanor.virtualmeeting.base.BaseActivity;

import unnamed.ContactSearchFragment;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VirtualMeetingContactSearchActivity extends BaseActivity {
   public static final VirtualMeetingContactSearchActivity.Companion Companion = new VirtualMeetingContactSearchActivity.Companion((DefaultConstructorMarker)null);

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      FrameLayout searchFragmentLayout = new FrameLayout(this);
      // The container must carry this id before replace can place the fragment in it.
      searchFragmentLayout.setId(R.id.view_id_1);
      this.setContentView(searchFragmentLayout);
      ContactSearchFragment searchFragment = new ContactSearchFragment();
      Intent intent = this.getIntent();
      Bundle extras;
      // Without an intent the fragment receives null arguments.
      if (intent != null) {
         extras = intent.getExtras();
      } else {
         extras = null;
      }

      searchFragment.setArguments(extras);
      FragmentManager fragmentManager = this.getSupportFragmentManager();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // Each run of onCreate, recreation included, creates a fresh fragment and replaces whatever
      // the container holds.
      fragmentTransaction.replace(R.id.view_id_1, searchFragment, searchFragment.getFragmentTag());
      // commit schedules the transaction rather than running it at once.
      fragmentTransaction.commit();
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}

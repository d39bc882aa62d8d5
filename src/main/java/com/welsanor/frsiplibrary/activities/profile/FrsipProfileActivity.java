/*
 * Hosts the profile picker. It sets up the layout and toolbar, then attaches a ProfileListFragment
 * and builds a presenter around it. On recreation, the fragment found by tag and its presenter are
 * reused, and the fragment is added again only when it was newly created. Presenter state is saved
 * with the activity and released on destroy. Leaving through the home button returns a cancelled
 * result and closes with a slide-down animation.
 */
package com.welsanor.frsiplibrary.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import unnamed.AppSettings;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EdgeToEdgeHelper;
import unnamed.Logger;
import unnamed.ProfileListFragment;
import unnamed.ProfileHostView;
import unnamed.ProfilePresenter;
import unnamed.ToolbarHelper;
import kotlin.Unit;

/**
 * Account activity with {@link ProfileListFragment}
 */
public abstract class FrsipProfileActivity extends FrsipBaseActivity {

  public static final Companion Companion = new Companion(null);

  //Presenter with server header and profile view
  public ProfilePresenter<ServerHeaderView, ProfileView> mPresenter;

  public abstract boolean shouldShowServer();

  @Override
  public int getLayoutResId() {
    return R.layout.activity_profile_picker;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Turned off before setContentView so the content view is laid out without inset padding.
    EdgeToEdgeHelper.setApplyInsetPadding(false);
    setContentView(getLayoutResId());
    //set the status bar color
    AppSettings.setStatusBarColor(this, getThemeColor());
    ToolbarHelper.setupToolbar(this, R.id.toolbar,
        actionBar -> {
          actionBar.setTitle(R.string.activity_profile_title);
          actionBar.setDisplayHomeAsUpEnabled(true);
          actionBar.setDisplayShowHomeEnabled(true);
          return Unit.INSTANCE;
        });

    // After a configuration change the fragment manager restores the fragment under this tag.
    // Looking it up here avoids adding a second copy.
    Fragment fragment = getSupportFragmentManager().findFragmentByTag("FrsipProfileFragment");
    //the existing profile fragment, if any
    ProfileListFragment profileFragment =
        fragment instanceof ProfileListFragment ? (ProfileListFragment) fragment : null;
    //restore presenter if fragment != null
    ProfilePresenter<ServerHeaderView, ProfileView> profilePresenter =
        (profileFragment != null) ? profileFragment.getPresenterOrNull() : null;
    //fragment already added
    boolean added = (profileFragment != null);
    // A new fragment has no presenter yet, so the factory below receives null and has to build
    // one.
    if (profileFragment == null) {
      profileFragment = createProfileFragment();
    }

    //creates Presenter with ServerHeaderView and ProfileView
    mPresenter = FrsipProfilePresenter.Companion.create(
        profilePresenter,
        //factory that creates the host from this activity
        () -> new ProfileHostView(this),
        profileFragment,
        savedInstanceState);

    // Committing a replace for a restored fragment would add a duplicate, so it only happens for a
    // new fragment.
    if (!added) {
      //transition to account fragment
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.profile_root_frame_layout, profileFragment,
          "FrsipProfileFragment");
      transaction.commit();
    }
  }

  /**
   * Subclasses can override this to change the status bar color set in onCreate.
   */
  public int getThemeColor() {
    return R.color.accent_material_light;
  }

  /**
   * Creates the account fragment
   *
   * @return {@link ProfileListFragment}
   */
  public final ProfileListFragment createProfileFragment() {
    //creates fragment based on shouldShowServer
    ProfileListFragment profileFragment = new ProfileListFragment();
    Bundle args = new Bundle();
    // Tells the fragment whether to show server headers, based on the subclass's shouldShowServer.
    args.putBoolean("com.welsanor.frsiplibrary.activities.profile.FrsipProfileFragment.EXTRA_SHOW_SERVER", shouldShowServer());
    //link with the fragment with the extra arguments
    profileFragment.setArguments(args);
    return profileFragment;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // mPresenter is set in onCreate, so saving state before then would throw.
    mPresenter.saveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void finish() {
    super.finish();
    // Replaces the exit transition on every finish, including cancelSelection: no enter animation,
    // and this activity slides down.
    overridePendingTransition(0, R.anim.slide_out_down);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Logger.log("activity onDestroy");
    // Called after super.onDestroy. The presenter is released whether or not the activity is
    // finishing.
    mPresenter.release();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // The home arrow counts as a cancel. It is consumed here and never reaches the superclass.
      cancelSelection();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Cancel the Account selection
   */
  public final void cancelSelection() {
    Logger.log("finishActivity, modified: " + mPresenter.isModified() + ", without profile "
        + "selected");
    // An empty intent with RESULT_CANCELED tells the caller that no profile was chosen.
    setResult(Activity.RESULT_CANCELED, new Intent());
    finish();
  }

  public static final class Companion {

    public Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}

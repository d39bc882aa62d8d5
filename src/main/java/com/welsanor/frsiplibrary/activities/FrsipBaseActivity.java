/*
 * Common base for the library's activities: it gives typed access to the application object and
 * installs feature flags on every create.
 */
package com.welsanor.frsiplibrary.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import unnamed.FeatureFlags2;

/**
 * Base class for activities
 */
public abstract class FrsipBaseActivity extends AppCompatActivity {

  /**
   * Gets the FrsipApplication of the app
   *
   * @return the FrsipApplication
   */
  public FrsipApplication getFrsipApplication() {
    // Throws ClassCastException if the app's Application class is not a FrsipApplication.
    return (FrsipApplication) getApplication();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so each subclass gets the flags installed before its own onCreate
    // code that follows the super call.
    FeatureFlags2.INSTANCE.install(this);
  }

  /**
   * Gets the layout resource of the activity
   *
   * @return the layout resource id
   */
  public abstract int getLayoutResId();
}

/*
 * Shows the subclass's layout and status bar color. One second after each resume it picks the next
 * screen from the stored sign-in state, marks the splash as done on a RootApplication, and
 * finishes so that back does not return to it.
 */
package org.linphone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.setup.RootLoginActivity;

import unnamed.AppSettings;

/**
 * The first screen: shown for a moment, then the main screen for a signed-in user, the login
 * screen otherwise.
 */
public abstract class RootSplashActivity extends AppCompatActivity {

    private static final long SPLASH_DURATION_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one object so that removeCallbacks in onPause cancels exactly the posted run.
     */
    private final Runnable goOn = this::goOn;

    public abstract int getLayoutRes();

    public abstract int getStatusBarColor();

    public abstract Class<? extends RootLoginActivity> getLoginActivityClass();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutRes());
        AppSettings.setStatusBarColor(this, getStatusBarColor());
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.postDelayed(goOn, SPLASH_DURATION_MS);
    }

    @Override
    public void onPause() {
        // Leaving before the second ends cancels the navigation; a later resume waits a full
        // second again.
        handler.removeCallbacks(goOn);
        super.onPause();
    }

    private void goOn() {
        FrsipApplication application = (FrsipApplication) getApplication();
        // The main screen class comes from the application, the login class from this activity's
        // subclass.
        Class<?> next = !AppSettings.isLoggedIn(this) ? getLoginActivityClass() : application.getMainActivityClass();
        if (application instanceof RootApplication) {
            ((RootApplication) application).splashActivityReady = true;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}

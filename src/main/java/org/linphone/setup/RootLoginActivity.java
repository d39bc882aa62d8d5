/*
 * An abstract base that each app extends by supplying its fragments and the classes of the screens
 * that follow; this class decides what is shown and in which order. onCreate either leaves at once
 * for the main screen when the settings already record a sign-in, or builds the layout and adds
 * the login and QR fragments (or, after recreation, finds them again by tag). Results from the QR
 * scanner and the profile picker come back through onActivityResult and are passed on to the login
 * fragment. onLoginCompleted records the sign-in, so a later onCreate takes the early exit, and
 * then leaves through goToMainScreen too.
 */
package org.linphone.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.frsiplibrary.login.RootQrcodeScannerActivity;

import org.linphone.RootMainActivity;

import welsanor.com.root.R;

import unnamed.AppSettings;
import unnamed.ContactPickerFragment;
import unnamed.Logger;
import unnamed.LoginPreferences;
import unnamed.QrLoginFragment;
import unnamed.TransferTabListener;

/**
 * The login screen: hosts the login fragment (and, when the app has one, the QR login fragment
 * in front of it), hands it the results of the profile picker and the QR scanner, and once the
 * user is signed in goes on to the main screen (and to the share screen when the app was opened
 * to share something).
 */
public abstract class RootLoginActivity extends FrsipBaseActivity {

    /**
     * Set once the user unlocked the secret codes of the dialer.
     */
    public static boolean secretCodesUnlocked;
    /**
     * Whether each completed sign-in is reported.
     */
    public static boolean reportLogin;
    /**
     * Static, so the value is shared by every instance of the activity and lasts as long as the
     * process.
     */
    public static boolean magicDialEnabled;
    public static boolean callForwardSupported;
    /**
     * Version of the server last signed in to; "" before any sign-in.
     */
    public static String serverVersion = "";

    /**
     * Boolean extra: the saved profile on screen must be dropped (the app wiped its data).
     */
    public static final String EXTRA_CLEAR_CREDENTIALS = "org.linphone.setup.RootLoginActivity.CLEAR_CREDENTIALS";

    /**
     * Shares its number with QrLoginFragment's request code, so onActivityResult treats a result
     * with this code as a profile pick, whichever screen started the picker.
     */
    private static final int PROFILE_REQUEST_CODE = QrLoginFragment.REQUEST_CODE;
    /**
     * The tags let onCreate find the fragments that the fragment manager restored after
     * recreation, instead of adding a second copy of each.
     */
    private static final String LOGIN_FRAGMENT_TAG = "login";
    private static final String QR_LOGIN_FRAGMENT_TAG = "qr_login";

    /**
     * Set in onCreate; it stays null when onCreate went straight to the main screen.
     */
    private AbstractLoginFragment loginFragment;
    /**
     * Null when the app has no QR screen, or after closeQrLogin removed it.
     */
    private QrLoginFragment qrLoginFragment;
    /**
     * Written only through setLoginFromProfile; in this class it is read only by the log line for
     * a profile result.
     */
    private boolean loginFromProfile;

    public abstract boolean isProfileSupported();

    /**
     * Called only when no login fragment was restored, so a rotation keeps the fragment the user
     * was typing in.
     */
    public abstract AbstractLoginFragment createLoginFragment();

    /**
     * The QR login screen shown first, or null to start on the login fragment.
     */
    public abstract QrLoginFragment createQrLoginFragment();

    public abstract Class<? extends RootMainActivity> getMainActivityClass();

    public abstract Class<? extends FrsipProfileActivity> getProfileActivityClass();

    public abstract Class<? extends RootShareToActivity> getShareToActivityClass();

    /**
     * Colour resource of the status bar; 0 keeps the theme's.
     */
    public abstract int getStatusBarColor();

    @Override
    public int getLayoutResId() {
        return R.layout.activity_root_login;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The sign-in check comes before setContentView, so a signed-in user never gets the login
        // layout or its fragments; goToMainScreen finishes this activity.
        super.onCreate(savedInstanceState);
        if (AppSettings.isLoggedIn(this)) {
            Logger.info("already signed in, going on to the main screen");
            goToMainScreen();
            return;
        }
        // A logging-in flag that is still set at startup means a sign-in never reached
        // onLoginCompleted, which is the only other place that clears it.
        if (LoginPreferences.isLoggingIn(this)) {
            Logger.warn("the last sign-in was interrupted");
            LoginPreferences.setLoggingIn(this, false);
        }
        setContentView(getLayoutResId());
        int color = getStatusBarColor();
        if (color != 0) {
            AppSettings.setStatusBarColor(this, color);
        }

        Fragment login = getSupportFragmentManager().findFragmentByTag(LOGIN_FRAGMENT_TAG);
        Fragment qrLogin = getSupportFragmentManager().findFragmentByTag(QR_LOGIN_FRAGMENT_TAG);
        // If the login fragment came back, the QR fragment is taken only if it came back as well.
        // For example, after closeQrLogin removed it and the screen was rotated, only the login
        // fragment is found, qrLoginFragment stays null and the container is hidden.
        if (login instanceof AbstractLoginFragment) {
            loginFragment = (AbstractLoginFragment) login;
            qrLoginFragment = qrLogin instanceof QrLoginFragment ? (QrLoginFragment) qrLogin : null;
        } else {
            loginFragment = createLoginFragment();
            qrLoginFragment = createQrLoginFragment();
            // commitNow attaches the login fragment before onCreate returns; the QR fragment goes
            // into its own container, which is added second.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.login_fragment_container, loginFragment, LOGIN_FRAGMENT_TAG)
                    .commitNow();
            if (qrLoginFragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.qr_login_container, qrLoginFragment, QR_LOGIN_FRAGMENT_TAG)
                        .commitNow();
            }
        }
        // The container's visibility always follows whether a QR fragment exists, both on a fresh
        // start and after a restore.
        findViewById(R.id.qr_login_container).setVisibility(qrLoginFragment != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the camera, then opens the QR scanner; its code goes to the login fragment, which
     * signs in with it. The callback hears whether the camera was allowed.
     */
    public void startQrScan(final TransferTabListener.TransferTabCallback callback) {
        // The permission helper is a fragment with no view, added under its own tag; reusing the
        // one found means repeated scans never stack several helpers.
        Fragment found = getSupportFragmentManager().findFragmentByTag(ContactPickerFragment.getFragmentTag());
        ContactPickerFragment permissions;
        if (found instanceof ContactPickerFragment) {
            permissions = (ContactPickerFragment) found;
        } else {
            permissions = ContactPickerFragment.newInstance();
            // commitNow makes sure the helper is attached before requestPermission runs on it.
            getSupportFragmentManager().beginTransaction().add(permissions, ContactPickerFragment.getFragmentTag()).commitNow();
        }
        // 4: the camera, in PermissionUtils' numbers
        permissions.requestPermission(4, new TransferTabListener.TransferTabCallback() {
            @Override
            public void onPermissionGranted() {
                // The scanner's result comes back to onActivityResult under the scanner's own
                // request code.
                startActivityForResult(new Intent(RootLoginActivity.this, RootQrcodeScannerActivity.class),
                        RootQrcodeScannerActivity.getRequestCode());
                if (callback != null) {
                    callback.onPermissionGranted();
                }
            }

            @Override
            public void onPermissionDenied() {
                if (callback != null) {
                    callback.onPermissionDenied();
                }
            }
        });
    }

    /**
     * Takes the QR login screen away, uncovering the login fragment.
     */
    public void closeQrLogin() {
        // commitAllowingStateLoss lets this run after the activity's state was saved without
        // throwing; setting the field to null makes later calls skip the removal.
        if (qrLoginFragment != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction().remove(qrLoginFragment).commitAllowingStateLoss();
            qrLoginFragment = null;
        }
        // The container is hidden even when there was no fragment to remove.
        View container = findViewById(R.id.qr_login_container);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * The user chose to type the login: the QR screen goes, its scan image fading out.
     */
    public void showManualLogin(ImageView sharedView, Fragment from) {
        if (sharedView != null) {
            // A 200 ms fade, started just before the QR fragment is removed.
            sharedView.animate().alpha(0f).setDuration(200).start();
        }
        closeQrLogin();
    }

    /**
     * Whether the login on screen was picked from the saved profiles.
     */
    public void setLoginFromProfile(boolean fromProfile) {
        loginFromProfile = fromProfile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RootQrcodeScannerActivity.getRequestCode()) {
            // Only a successful scan that carries data closes the QR screen and reaches the login
            // fragment; a cancelled scan leaves the QR screen as it was.
            if (resultCode == Activity.RESULT_OK && data != null) {
                closeQrLogin();
                loginFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == PROFILE_REQUEST_CODE && loginFragment != null) {
            // the profile picker is started by the activity, both from the QR screen and from
            // the login fragment: the chosen profile goes to the login fragment
            Logger.debug("profile picked (from the QR screen: %s), result %d", loginFromProfile, resultCode);
            // Forwarded whatever the result code is, including a cancel, so the login fragment
            // decides what to do with it.
            loginFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Signed in: remembered, then on to the main screen (and the share screen when the app was
     * opened to share).
     */
    public void onLoginCompleted(String username, String password, String domain) {
        Logger.info("login completed for %s on %s", username, domain);
        // The logging-in flag is cleared and the signed-in flag set before leaving, so the next
        // launch skips this screen.
        LoginPreferences.setLoggingIn(this, false);
        AppSettings.setLoggedIn(this, true);
        // Read back from the saved settings rather than from the arguments.
        serverVersion = AppSettings.getLastLoginServerVersion(this);
        goToMainScreen();
    }

    private void goToMainScreen() {
        // The main screen is started first, so the share screen, when there is one, opens on top
        // of it.
        startActivity(new Intent(this, getMainActivityClass()));
        Intent launch = getIntent();
        if (launch != null && (Intent.ACTION_SEND.equals(launch.getAction())
                || Intent.ACTION_SEND_MULTIPLE.equals(launch.getAction()))) {
            // The copy keeps the launch intent's action, type and extras; setClass only changes
            // where it goes.
            Intent share = new Intent(launch);
            share.setClass(this, getShareToActivityClass());
            startActivity(share);
        }
        // Finishing takes the login screen out of the back stack, so Back from the main screen
        // does not return to it.
        finish();
    }
}

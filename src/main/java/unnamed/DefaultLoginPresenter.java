/*
 * A login fragment that is its own presenter: the base screen calls initialize, start, stop and
 * login, and this class answers through showProgress, showLoginError, onCredentialsLoaded2 and
 * startTwoFactorAuthentication. login validates the fields, picks the address and passes
 * LoginManager a listener. Each of the listener's three outcomes hides the progress and then
 * either hands over the returned credentials, opens the two-factor step with a parsed expiry, or
 * shows the error. The logging-in flag in LoginPreferences is cleared on every refusal.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsipmobile.login.ForgotPasswordActivity;
import com.welsanor.frsipmobile.login.TwoFactorAuthenticationActivity;
import com.welsanor.frsipmobile.login.profile.ProfilesActivity;

import org.linphone.RootApplication;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.LoginContract;
import org.linphone.setup.RootForgotPasswordActivity;
import org.linphone.setup.RootLoginActivity;
import org.linphone.setup.RootTwoFactorAuthenticationActivity;

/**
 * The app's login screen, which is its own presenter: it checks the fields, signs in through
 * {@link LoginManager} and tells the screen whether the user is in, must type a one-time code
 * or was refused. It opens this app's profile, forgot-password and two-factor screens.
 */
public class DefaultLoginPresenter extends AbstractLoginFragment implements LoginContract.Presenter {

    /**
     * When non-empty, it replaces the typed domain as the address signed in to; null or empty
     * leaves the typed domain in use.
     */
    private String serverUrl;
    private boolean clearCredentials;
    /**
     * Written only by start and stop, and read only for the log line in login; it does not gate
     * the login.
     */
    private boolean started;

    public DefaultLoginPresenter() {
        // Registered in the constructor, so the base fragment has its presenter before any
        // lifecycle call reaches it.
        setPresenter(this);
    }

    @Override
    public Class<? extends FrsipProfileActivity> getProfileActivity() {
        return ProfilesActivity.class;
    }

    @Override
    public Class<? extends RootForgotPasswordActivity> getForgotPasswordActivity() {
        return ForgotPasswordActivity.class;
    }

    @Override
    public Class<? extends RootTwoFactorAuthenticationActivity> getTwoFactorActivity() {
        return TwoFactorAuthenticationActivity.class;
    }

    @Override
    public int getButtonColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public boolean isDomainHidden() {
        return false;
    }

    /**
     * No fixed API address: the server typed is signed in to.
     */
    @Override
    public String getServerUrl() {
        return null;
    }

    /**
     * Reads, once, whether the screen was opened to drop the saved profile on screen.
     */
    @Override
    public void initialize() {
        Activity activity = getActivity();
        Intent intent = activity != null ? activity.getIntent() : null;
        // The extra is removed once read, so the same intent seen again after the screen is
        // recreated no longer clears the credentials. The flag then lives in clearCredentials
        // until setClearCredentials changes it.
        if (intent != null && intent.getBooleanExtra(RootLoginActivity.EXTRA_CLEAR_CREDENTIALS, false)) {
            clearCredentials = true;
            intent.removeExtra(RootLoginActivity.EXTRA_CLEAR_CREDENTIALS);
        }
    }

    @Override
    public void start() {
        started = true;
    }

    @Override
    public void stop() {
        started = false;
    }

    @Override
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * The first field that keeps the login from being tried, as the message to show, or null when
     * the server, the username and the password are all given.
     */
    public String validateFields(String username, String password, String domain) {
        if (domain == null || domain.trim().isEmpty()) {
            return getString(R.string.login_no_server);
        }
        // The username is trimmed before the blank test but the password is not, so a password of
        // spaces passes while a username of spaces gets the no-login-password message. The domain
        // is tested first, so with every field blank the no-server message wins.
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return getString(R.string.first_launch_no_login_password);
        }
        return null;
    }

    @Override
    public void login(String username, String password, String domain, boolean isQrCode) {
        Context context = getActivity();
        // Without an activity the call returns silently: no progress, no error, and the logging-in
        // flag untouched.
        if (context == null) {
            return;
        }
        String error = validateFields(username, password, domain);
        if (error != null) {
            // Cleared here and in onLoginError, so a refused attempt never leaves the flag set.
            LoginPreferences.setLoggingIn(context, false);
            showLoginError(error);
            return;
        }
        final String user = username.trim();
        // Example: serverUrl null and domain " host " sign in to "host"; serverUrl "x" signs in to
        // "x" whatever domain was typed.
        final String address = serverUrl != null && !serverUrl.isEmpty() ? serverUrl : domain.trim();
        showProgress(true, getString(R.string.login_in_progress));
        Logger.info("login of %s on %s (QR code: %s, screen started: %s)", user, address, isQrCode, started);
        LoginManager.login(context, address, user, password, isQrCode, LoginManager.loginMethod(isQrCode),
                Profile.getDeviceId(context), new LoginManager.TwoFactorListener() {
                    @Override
                    public void onLoginSuccess(String sipUsername, String sipPassword, String addressResult) {
                        // The answer may arrive after the fragment has left its activity; it is
                        // then dropped, and the event dispatcher is not started either.
                        if (!isAdded()) {
                            return;
                        }
                        ((RootApplication) context.getApplicationContext()).initEventDispatcher();
                        showProgress(false, "");
                        onCredentialsLoaded2(user, sipUsername, sipPassword, addressResult);
                    }

                    @Override
                    public void onTwoFactorRequired(String sipUsername, String sipPassword, String email, boolean isQrCode,
                                                    String expiryTime, String sentTime, Long registrationId) {
                        if (!isAdded()) {
                            return;
                        }
                        showProgress(false, "");
                        Long expiry = null;
                        try {
                            // expiryTime is text: "300" becomes 300L, null stays null, and
                            // anything unparsable is logged and passed on as null.
                            expiry = expiryTime != null ? Long.valueOf(expiryTime) : null;
                        } catch (NumberFormatException e) {
                            Logger.warn("expiry time of the code is no number: %s", expiryTime);
                        }
                        // A missing registrationId is passed as "" rather than null.
                        startTwoFactorAuthentication(address, sipUsername, sipPassword, isQrCode,
                                registrationId != null ? String.valueOf(registrationId) : "", email, expiry);
                    }

                    @Override
                    public void onLoginError(String errorMsg) {
                        // Cleared before the isAdded check, so the flag is reset even when no
                        // screen is left to show the error.
                        LoginPreferences.setLoggingIn(context, false);
                        if (!isAdded()) {
                            return;
                        }
                        showProgress(false, "");
                        showLoginError(errorMsg);
                    }
                });
    }

    @Override
    public void onProfilesLoaded() {
        Logger.debug("saved profiles loaded: %d", savedCredentials != null ? savedCredentials.size() : 0);
    }

    @Override
    public boolean shouldClearCredentials() {
        return clearCredentials;
    }

    @Override
    public void setClearCredentials(boolean clear) {
        clearCredentials = clear;
    }
}

/*
 * Splits the login screen into two sides. The presenter checks input and signs in, then drives the
 * view through showProgress and showLoginError, through startTwoFactorAuthentication when a
 * one-time code is required, or through onCredentialsLoaded2 on success. The view receives its
 * presenter through setPresenter, and the presenter reaches the Android context through
 * getActivity. shouldClearCredentials and setClearCredentials hold a flag on the presenter that
 * tells whether the profile on screen must be dropped.
 */
package org.linphone.setup;

import android.app.Activity;

/**
 * The login screen's view and presenter: the view holds the server/username/password fields and
 * the saved profiles, the presenter checks the fields and signs in.
 */
public interface LoginContract {

    interface View {
        void setPresenter(Presenter presenter);

        Activity getActivity();

        void showProgress(boolean displayProgress, String progressMessage);

        void showLoginError(String error);

        /**
         * The server asks for a one-time code: address to send it to, the login's username and
         * password, whether it came from a QR code, the server's registration id of this try,
         * the email the code went to and when the code expires.
         */
        void startTwoFactorAuthentication(String address, String username, String password, boolean isQrCode,
                                          String registrationId, String email, Long expiryTime);

        /**
         * Signed in: the username typed, the SIP account the server gave and the SIP server's
         * address.
         */
        void onCredentialsLoaded2(String finalUsername, String sipUsername, String sipPassword, String address);

        void clearSelectedCredentials();
    }

    interface Presenter {
        void initialize();

        void start();

        void stop();

        /**
         * A fixed API address to sign in through instead of the server typed.
         */
        void setServerUrl(String serverUrl);

        void login(String username, String password, String domain, boolean isQrCode);

        void onProfilesLoaded();

        /**
         * True when the profile on screen must be dropped (after the app wiped its data).
         */
        boolean shouldClearCredentials();

        void setClearCredentials(boolean clear);
    }
}

/*
 * Configures the library's login screen for this app. It enables profile support and creates a
 * DefaultLoginPresenter as the login fragment. It supplies no QR login fragment. It also names the
 * app's main, profile and share-to activities and the status bar color.
 */
package com.welsanor.frsipmobile.login;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsipMobile.R;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.frsipmobile.activities.MainActivity;
import com.welsanor.frsipmobile.login.profile.ProfilesActivity;
import com.welsanor.frsipmobile.share.to.ShareToActivity;

import org.linphone.RootMainActivity;
import org.linphone.setup.AbstractLoginFragment;
import org.linphone.setup.RootLoginActivity;

import unnamed.DefaultLoginPresenter;
import unnamed.QrLoginFragment;

public class LoginActivity extends RootLoginActivity {
    @Override
    public boolean isProfileSupported() {
        // Reports profiles as supported, which pairs with ProfilesActivity returned from
        // getProfileActivityClass.
        return true;
    }

    @Override
    public AbstractLoginFragment createLoginFragment() {
        // A new presenter is created on each call and returned as the AbstractLoginFragment.
        return new DefaultLoginPresenter();
    }

    @Override
    public QrLoginFragment createQrLoginFragment() {
        // Returns null, so no QR login fragment instance is provided.
        return null;
    }

    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends FrsipProfileActivity> getProfileActivityClass() {
        return ProfilesActivity.class;
    }

    @Override
    public Class<? extends RootShareToActivity> getShareToActivityClass() {
        return ShareToActivity.class;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}

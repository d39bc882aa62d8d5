/*
 * Sets the library's two-factor authentication screen to this app's
 * activity_two_factor_authentication layout and uses the dark primary color for its status bar.
 */
package com.welsanor.frsipmobile.login;

import com.welsanor.frsipMobile.R;

import org.linphone.setup.RootTwoFactorAuthenticationActivity;

public class TwoFactorAuthenticationActivity
        extends RootTwoFactorAuthenticationActivity {
    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_two_factor_authentication;
    }
}

/*
 * Gives the shared splash screen its layout, its status bar colour and the login activity to open
 * next. onCreate only passes through to the base class.
 */
package com.welsanor.frsipmobile.activities;

import android.os.Bundle;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.login.LoginActivity;

import org.linphone.RootSplashActivity;
import org.linphone.setup.RootLoginActivity;

public class SplashActivity extends RootSplashActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.layout_activity_splash;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public Class<? extends RootLoginActivity> getLoginActivityClass() {
        return LoginActivity.class;
    }
}

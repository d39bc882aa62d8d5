/*
 * Configures the library's forgot-password screen by returning 0 as its layout resource id and
 * colorPrimaryDark for the status bar.
 */
package com.welsanor.frsipmobile.login;

import com.welsanor.frsipMobile.R;

import org.linphone.setup.RootForgotPasswordActivity;

public final class ForgotPasswordActivity extends RootForgotPasswordActivity {
    @Override
    public int getLayoutResId() {
        return 0;
    };

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}

/*
 * Supplies the library's change-password screen with this app's layout_activity_change_password
 * layout resource.
 */
package com.welsanor.frsipmobile.login;

import com.welsanor.frsipMobile.R;

import org.linphone.setup.RootChangePasswordActivity;

public final class ChangePasswordActivity extends RootChangePasswordActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.layout_activity_change_password;
    }
}

/*
 * Customizes the library's profile screen with the dark primary theme color. It also returns true
 * from shouldShowServer.
 */
package com.welsanor.frsipmobile.login.profile;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;

public class ProfilesActivity extends FrsipProfileActivity {
    @Override
    public int getThemeColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public boolean shouldShowServer() {
        return true;
    }
}

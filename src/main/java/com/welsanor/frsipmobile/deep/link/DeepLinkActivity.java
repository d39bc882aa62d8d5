/*
 * Tells the library's deep-link handler which activities to use as the main and splash screens by
 * returning this app's MainActivity and SplashActivity classes.
 */
package com.welsanor.frsipmobile.deep.link;

import com.welsanor.deep.link.RootDeepLinkActivity;
import com.welsanor.frsipmobile.activities.MainActivity;
import com.welsanor.frsipmobile.activities.SplashActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;

public class DeepLinkActivity extends RootDeepLinkActivity {

    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends RootSplashActivity> getSplashActivityClass() {
        return SplashActivity.class;
    }
}

/*
 * Points the shared share-to screen at this app's login activity and colours, and starts the app's
 * background service when asked.
 */
package com.welsanor.frsipmobile.share.to;

import android.app.Activity;
import android.content.Intent;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.login.LoginActivity;
import com.welsanor.frsipmobile.services.WelsanorMobileService;

public class ShareToActivity extends RootShareToActivity {

    @Override
    public Class<? extends Activity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public void startMobileService() {
        // setClass makes this an explicit intent aimed at WelsanorMobileService, so ACTION_MAIN
        // does not choose the component.
        startService(new Intent(Intent.ACTION_MAIN).setClass(this, WelsanorMobileService.class));
    }

    @Override
    public int getPrimaryDarkColor() {
        return R.color.colorPrimaryDark;
    }
}

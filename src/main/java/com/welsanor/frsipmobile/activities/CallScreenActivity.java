/*
 * Supplies this app's own pieces to the shared call screen: its main activity, more-calls screen
 * and call service, and the dark primary colour for the status bar. The header layout is 0, which
 * is never a valid Android resource id, so it names no layout.
 */
package com.welsanor.frsipmobile.activities;

import com.welsanor.call.RootCallScreenActivity;
import com.welsanor.call.more.FrsipMoreCallsActivity;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.call.CallService;
import com.welsanor.frsipmobile.call.more.MoreCallsActivity;

/**
 * Implementation of {@link com.welsanor.call.RootCallScreenActivity}
 *
 */

public final class CallScreenActivity extends RootCallScreenActivity {

    @Override
    public Class<? extends MainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public Class<? extends FrsipMoreCallsActivity> getMoreCallsActivityClass() {
        return MoreCallsActivity.class;
    }

    @Override
    public int getHeaderLayoutRes() {
        return 0;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public Class<? extends FrsipCallService> getCallServiceClass() {
        return CallService.class;
    }
}

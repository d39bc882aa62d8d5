/*
 * Configures the library's conference screen. Each call to createConferencePresenter builds a new
 * DefaultConferencePresenter. The details screen is this app's ConferenceDetailsActivity, and the
 * status bar uses the dark primary color.
 */
package com.welsanor.frsipmobile.meet.me;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.meet.me.details.ConferenceDetailsActivity;
import com.welsanor.meet.me.RootConferenceActivity;
import com.welsanor.meetMe.conference.details.FrsipConferenceDetailsActivity;

import unnamed.ConferencePresenter;
import unnamed.DefaultConferencePresenter;

public final class ConferenceActivity extends RootConferenceActivity {
    @Override
    public ConferencePresenter createConferencePresenter() {
        return new DefaultConferencePresenter();
    }

    @Override
    public Class<? extends FrsipConferenceDetailsActivity> getConferenceDetailsActivityClass() {
        // Returns the app subclass from the sibling details package rather than the library base
        // class.
        return ConferenceDetailsActivity.class;
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}

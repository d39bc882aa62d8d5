/*
 * Themes the today's-schedule screen with the app's colours and supplies what it works with:
 * schedule and timeslot stores from their factory methods, and the status and timeslot activity
 * classes to open from it. Every method returns a resource id, a class or a store, and no state is
 * kept here.
 */
package com.welsanor.frsipmobile.settings.schedule;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.settings.status.StatusActivity;
import com.welsanor.frsipmobile.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;

import unnamed.ScheduleStore;
import unnamed.ScheduleStoreImpl;
import unnamed.TodayTimeslotStore;
import unnamed.TodayTimeslotStoreImpl;

public class TodayScheduleActivity extends RootTodayScheduleActivity {

    @Override
    public int getPrimaryColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getTitleTextColor() {
        // Title and subtitle both use the platform white, not an app colour.
        return android.R.color.white;
    }

    @Override
    public int getSubtitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getDividerColor() {
        return 17170440;
    }

    @Override
    public ScheduleStore createScheduleStore() {
        return ScheduleStoreImpl.newInstance();
    }

    @Override
    public Class<? extends RootStatusActivity> getStatusActivityClass() {
        // This is the same StatusActivity that ScheduleSettings hands out, so both entry points
        // reach one status screen.
        return StatusActivity.class;
    }

    @Override
    public int getPrimaryDarkColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public Class<? extends RootTimeslotActivity> getTimeslotActivityClass() {
        // This matches ScheduleSettings.getTimeslotActivityClass, so both entry points reach the
        // same timeslot screen.
        return TimeslotActivity.class;
    }

    @Override
    public TodayTimeslotStore createTimeslotStore() {
        return TodayTimeslotStoreImpl.newInstance();
    }
}

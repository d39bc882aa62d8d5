/*
 * Holds one process-wide call-settings view model and tells the shared settings screens which of
 * this app's activities to open for status, timeslot and today's schedule. The companion's
 * getOrCreate is the entry point: it returns the stored instance if there is one, otherwise it
 * builds a ScheduleSettings and stores it in the static field. Any code can also replace that
 * field directly through setInstance.
 */
package com.welsanor.frsipmobile.settings;

import android.app.Application;

import com.welsanor.frsipmobile.settings.schedule.TodayScheduleActivity;
import com.welsanor.frsipmobile.settings.status.StatusActivity;
import com.welsanor.frsipmobile.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import unnamed.CallSettingViewModel;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ScheduleRepository;

public final class ScheduleSettings extends CallSettingViewModel {

    /**
     * Single shared companion; the DefaultConstructorMarker constructor only delegates to the
     * no-argument one.
     */
    public static final Companion companion = new Companion(null);

    /**
     * Typed as the base CallSettingViewModel, so setInstance can store a view model that is not a
     * ScheduleSettings.
     */
    public static CallSettingViewModel instance;

    public ScheduleSettings(Application application, ScheduleRepository scheduleRepository, boolean optional) {
        super(application, scheduleRepository, optional);
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(scheduleRepository, "scheduleRepository");
    }

    public static final CallSettingViewModel getInstance() {
        return instance;
    }

    public static final void setInstance(CallSettingViewModel instance) {
        ScheduleSettings.instance = instance;
    }

    @Override
    public Class<? extends FrsipStatusActivity> getStatusActivityClass() {
        return StatusActivity.class;
    }

    @Override
    public Class<? extends FrsipTimeslotActivity> getTimeslotActivityClass() {
        return TimeslotActivity.class;
    }

    @Override
    public Class<? extends FrsipTodayScheduleActivity> getTodayScheduleActivityClass() {
        return TodayScheduleActivity.class;
    }

    public static final class Companion {
        public Companion() {
        }

        // Reuses the shared instance if one exists, otherwise creates it.
        public final CallSettingViewModel getOrCreate(Application application, ScheduleRepository scheduleRepository, boolean optional) {
            Intrinsics.checkNotNullParameter(application, "application");
            Intrinsics.checkNotNullParameter(scheduleRepository, "scheduleRepository");
            CallSettingViewModel instance;
            // When an instance already exists, the new arguments are ignored; for example, a
            // second call with optional=true still returns the first instance built with false.
            if (ScheduleSettings.getInstance() != null) {
                instance = ScheduleSettings.getInstance();
            } else {
                instance = new ScheduleSettings(application, scheduleRepository, optional);
            }
            // Stores the result so that later callers, such as
            // SettingsCategoryActivity.createViewModel, get the same object.
            ScheduleSettings.setInstance(instance);
            return ScheduleSettings.getInstance();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

/*
 * Gives the settings category screen the app's shared call-settings view model, reusing the one
 * held by ScheduleSettings instead of creating one per activity.
 */
package com.welsanor.frsipmobile.settings;

import android.app.Application;

import com.welsanor.settings.v2.RootSettingsCategoryActivity;

import unnamed.CallSettingViewModel;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ScheduleRepository;

public final class SettingsCategoryActivity extends RootSettingsCategoryActivity {
    @Override
    public CallSettingViewModel createViewModel(Application application, ScheduleRepository scheduleRepository, boolean optional) {
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(scheduleRepository, "scheduleRepository");
        // Because getOrCreate reuses an existing instance, these arguments only take effect on the
        // first call in the process.
        return ScheduleSettings.companion.getOrCreate(application, scheduleRepository, optional);
    }
}

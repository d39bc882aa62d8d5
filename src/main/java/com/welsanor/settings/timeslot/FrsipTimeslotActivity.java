package com.welsanor.settings.timeslot;

import com.welsanor.settings.SettingsThemedActivity;

/**
 * A screen listing the user's time slots in priority order, in the app's colours. The settings'
 * view model names the app's subclass of it, so the numbering settings can open it.
 */
public abstract class FrsipTimeslotActivity extends SettingsThemedActivity {

    /**
     * Background of the list while it loads.
     */
    public abstract int getSemitransparentColor();
}

/*
 * Adds nothing but the two colours its subclass supplies, for subtitle text and dividers; layout
 * and behaviour are left to SettingsThemedActivity and the subclass.
 */
package com.welsanor.settings.today.schedule;

import com.welsanor.settings.SettingsThemedActivity;

/**
 * A screen showing the user's schedule for today, in the app's colours. The settings' view model
 * names the app's subclass of it, so the numbering settings can open it.
 */
public abstract class FrsipTodayScheduleActivity extends SettingsThemedActivity {

    public abstract int getSubtitleTextColor();

    public abstract int getDividerColor();
}

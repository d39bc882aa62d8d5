/*
 * Declares the colour values a status list screen must supply; RootStatusActivity passes each
 * through color() to tint its loading overlay, empty text, row subtitles and dividers.
 */
package com.welsanor.settings.number.status;

import com.welsanor.settings.SettingsThemedActivity;

/**
 * A screen listing the user's number statuses, in the app's colours. The settings' view model
 * names the app's subclass of it, so the numbering settings can open it.
 */
public abstract class FrsipStatusActivity extends SettingsThemedActivity {

    /**
     * Background of the list while it loads.
     */
    public abstract int getSemitransparentColor();

    /**
     * Tints each status name in the list.
     */
    public abstract int getAccentColor();

    public abstract int getSubtitleTextColor();

    public abstract int getDividerColor();

    /**
     * Text shown when there is nothing to list.
     */
    public abstract int getHintColor();
}

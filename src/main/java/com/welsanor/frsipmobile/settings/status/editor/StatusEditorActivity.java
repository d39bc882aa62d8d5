/*
 * Themes the status editor to match StatusActivity and gives it a status provider. The colours
 * mirror the list screen, with primary and accent both colorPrimary and a white title and
 * subtitle.
 */
package com.welsanor.frsipmobile.settings.status.editor;

import com.welsanor.frsipMobile.R;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.StatusProvider;
import unnamed.StatusProviderImpl;

public class StatusEditorActivity extends RootStatusEditorActivity {

    @Override
    public int getPrimaryColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getAccentColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getTitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getSubtitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getHintColor() {
        return 17170440;
    }

    @Override
    public int getPrimaryDarkColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public StatusProvider createStatusProvider(boolean addDefaults) {
        // This is the same factory call as StatusActivity.createStatusProvider, so both screens
        // get providers built the same way.
        return StatusProviderImpl.newInstance(addDefaults);
    }
}

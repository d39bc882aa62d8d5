/*
 * Gives the status list screen its colours, the editor activity to open for a status, and its
 * status store and provider. Accent and primary share colorPrimary, while title, subtitle and
 * divider are all platform white. The store and provider come from factory methods, and the
 * provider receives the caller's addDefaults flag unchanged.
 */
package com.welsanor.frsipmobile.settings.status;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.settings.status.editor.StatusEditorActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.StatusProvider;
import unnamed.StatusProviderImpl;
import unnamed.StatusStore;
import unnamed.StatusStoreImpl;

public class StatusActivity extends RootStatusActivity {

    @Override
    public int getPrimaryColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getSemitransparentColor() {
        // Semi-transparent white, unlike the dark-gray variant used by TimeslotEditorActivity.
        return R.color.semitransparent_white;
    }

    @Override
    public int getTitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getAccentColor() {
        return R.color.colorPrimary;
    }
    @Override
    public int getSubtitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getDividerColor() {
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
    public Class<? extends RootStatusEditorActivity> getEditorActivityClass() {
        // TimeslotActivity also names this StatusEditorActivity, so changing it affects both
        // screens.
        return StatusEditorActivity.class;
    }

    @Override
    public StatusStore createStatusStore() {
        return StatusStoreImpl.newInstance();
    }

    @Override
    public StatusProvider createStatusProvider(boolean addDefaults) {
        // addDefaults is forwarded as given; StatusEditorActivity builds its provider with the
        // same call.
        return StatusProviderImpl.newInstance(addDefaults);
    }
}

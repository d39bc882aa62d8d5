/*
 * Themes the timeslot list screen and supplies what it works with: a timeslot store and provider
 * from their factories, plus two editor screens. Editing a status opens StatusEditorActivity,
 * which StatusActivity also uses, while editing a timeslot opens TimeslotEditorActivity.
 */
package com.welsanor.frsipmobile.settings.timeslot;

import com.welsanor.frsipMobile.R;
import com.welsanor.frsipmobile.settings.status.editor.StatusEditorActivity;
import com.welsanor.frsipmobile.settings.timeslot.editor.TimeslotEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.timeslot.TimeslotStore;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.TimeslotProvider;
import unnamed.TimeslotProviderImpl;
import unnamed.TimeslotStoreImpl;

public class TimeslotActivity extends RootTimeslotActivity {

    @Override
    public int getPrimaryColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getSemitransparentColor() {
        return R.color.semitransparent_white;
    }

    @Override
    public int getTitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getPrimaryDarkColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public Class<? extends RootStatusEditorActivity> getEditorActivityClass() {
        // Returns the status editor, not the timeslot editor; the base class receives each editor
        // class through its own method.
        return StatusEditorActivity.class;
    }

    @Override
    public TimeslotProvider createTimeslotProvider(boolean addDefaults) {
        // addDefaults is forwarded unchanged; TimeslotEditorActivity builds its provider with the
        // same call.
        return TimeslotProviderImpl.newInstance(addDefaults);
    }

    @Override
    public Class<? extends RootTimeslotEditorActivity> getTimeslotEditorActivityClass() {
        return TimeslotEditorActivity.class;
    }

    @Override
    public TimeslotStore createTimeslotStore() {
        return TimeslotStoreImpl.newInstance();
    }
}

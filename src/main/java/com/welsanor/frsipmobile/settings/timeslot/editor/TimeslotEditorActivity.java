/*
 * Themes the timeslot editor and gives it a timeslot provider, forwarding addDefaults unchanged to
 * the same factory that TimeslotActivity uses.
 */
package com.welsanor.frsipmobile.settings.timeslot.editor;

import com.welsanor.frsipMobile.R;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.TimeslotProvider;
import unnamed.TimeslotProviderImpl;

public class TimeslotEditorActivity extends RootTimeslotEditorActivity {

    @Override
    public int getPrimaryColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getTitleTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getSemitransparentColor() {
        // A dark-gray overlay here, where the status and timeslot list screens use
        // semi-transparent white.
        return R.color.semitransparent_dark_gray;
    }

    @Override
    public int getAccentColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getPrimaryDarkColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public TimeslotProvider createTimeslotProvider(boolean addDefaults) {
        return TimeslotProviderImpl.newInstance(addDefaults);
    }
}

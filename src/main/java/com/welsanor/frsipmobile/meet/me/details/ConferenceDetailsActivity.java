/*
 * Configures the library's conference details screen with app colors and with the objects it
 * needs: a password dialog, an invite dialog and a details fragment. Each of these objects is
 * created fresh on every call.
 */
package com.welsanor.frsipmobile.meet.me.details;

import com.welsanor.frsipMobile.R;
import com.welsanor.meet.me.details.RootConferenceDetailsActivity;

import unnamed.ChangePasswordDialogFragment;
import unnamed.ConferenceParticipantsProvider;
import unnamed.ConferenceRecordingPresenter;
import unnamed.ConferenceRecordingProvider;
import unnamed.DefaultConferenceParticipantsPresenter;
import unnamed.PrimaryColorActivity;

public final class ConferenceDetailsActivity extends RootConferenceDetailsActivity {

    @Override
    public int getToolbarColor() {
        // The toolbar uses colorPrimary while the status bar uses the darker colorPrimaryDark.
        return R.color.colorPrimary;
    }

    @Override
    public ChangePasswordDialogFragment createPasswordFragment() {
        // A PrimaryColorActivity instance is returned here as the ChangePasswordDialogFragment.
        return new PrimaryColorActivity();
    }

    @Override
    public ConferenceParticipantsProvider createInviteDialog() {
        return new DefaultConferenceParticipantsPresenter();
    }

    @Override
    public ConferenceRecordingProvider createDetailsFragment() {
        // A ConferenceRecordingPresenter serves as the ConferenceRecordingProvider for the details
        // fragment.
        return new ConferenceRecordingPresenter();
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}

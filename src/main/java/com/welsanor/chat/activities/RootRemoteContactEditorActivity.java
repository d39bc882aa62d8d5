/*
 * Builds the remote contact editor screen: it colours the status bar, sets the subclass's layout
 * or the default one, and adds the subclass's editor fragment to its container on first creation
 * only.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import unnamed.AppSettings;
import unnamed.ContactEditorFragment;
import welsanor.com.root.R;

/**
 * Screen of the legacy remote contact editor: hosts the editor fragment its subclass makes, under
 * the subclass's status bar colour.
 */
public abstract class RootRemoteContactEditorActivity extends FrsipBaseActivity {

    /**
     * Called only when there is no saved state, so each new screen gets one fresh fragment.
     */
    public abstract ContactEditorFragment createContactEditorFragment();

    /** Colour resource of the status bar. */
    public abstract int getStatusBarColor();

    /** 0: the default editor layout. */
    @Override
    public int getLayoutResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.setStatusBarColor(this, getStatusBarColor());
        int layout = getLayoutResId();
        // A subclass layout must contain a view with id remoteContactEditorContainer, since the
        // fragment is added there.
        setContentView(layout == 0 ? R.layout.activity_remote_contact_editor : layout);
        // the fragment manager restores the editor itself after a configuration change
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.remoteContactEditorContainer, createContactEditorFragment())
                    .commit();
        }
    }
}

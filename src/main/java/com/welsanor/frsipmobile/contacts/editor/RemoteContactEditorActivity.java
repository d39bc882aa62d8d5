/*
 * Configures the library's remote contact editor with a DefaultContactEditorPresenter as its
 * editor fragment and the app's dark primary color for the status bar.
 */
package com.welsanor.frsipmobile.contacts.editor;

import com.welsanor.chat.activities.RootRemoteContactEditorActivity;
import com.welsanor.frsipMobile.R;

import unnamed.ContactEditorFragment;
import unnamed.DefaultContactEditorPresenter;

public class RemoteContactEditorActivity extends RootRemoteContactEditorActivity {
    @Override
    public ContactEditorFragment createContactEditorFragment() {
        // Each call builds a new presenter instance rather than reusing one.
        return new DefaultContactEditorPresenter();
    }

    @Override
    public int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }
}

/*
 * Sets the status bar of the library's one-to-one details screen, once the library has built it in
 * onCreate, to the colour resource the app's subclass gives.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipOneToOneDetailPageActivity;

import unnamed.AppSettings;

/**
 * One-to-one details screen under the status bar colour the subclass chooses.
 */
public abstract class RootConversationDetailsActivity extends FrsipOneToOneDetailPageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A colour of 0 means none is set, so the status bar falls back to black.
        AppSettings.setStatusBarColor(this, getStatusBarColor() == 0 ? android.R.color.black : getStatusBarColor());
    }

    /**
     * Read twice in onCreate when it is not 0.
     */
    public abstract int getStatusBarColor();
}

/*
 * Base group details screen that leaves the one-to-one details target and the toolbar colour to
 * subclasses, and tints the status bar when it is created.
 */
package com.welsanor.chat.activities;

import android.os.Bundle;

import com.welsanor.messaging.activities.FrsipGroupDetailPageActivity;
import com.welsanor.messaging.activities.FrsipOneToOneDetailPageActivity;

import unnamed.AppSettings;

public abstract class RootGroupConversationDetailsActivity extends FrsipGroupDetailPageActivity {


    @Override
    public Class<? extends FrsipOneToOneDetailPageActivity> getOneToOneDetailClass() {
        return getDetailsClass();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A zero toolbar colour falls back to the black system colour.
        AppSettings.setStatusBarColor(this, getToolbarColor() == 0 ? android.R.color.black : getToolbarColor());
    }

    public abstract Class<? extends RootConversationDetailsActivity> getDetailsClass();

    public abstract int getToolbarColor();
}

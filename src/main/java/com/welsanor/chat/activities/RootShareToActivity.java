/*
 * Fills in the library share screen for the app: the sign-in class and the colour come from the
 * subclass, and a reconnect also starts the app's phone service and fetches the messages again.
 */
package com.welsanor.chat.activities;

import android.app.Activity;

import com.welsanor.messaging.activities.FrsipShareToActivity;
import com.welsanor.messaging.common.Messaging;

/**
 * The library's share target: the app names its sign-in screen, its colour and how its phone
 * service is started, which is started again with the chat when the share finds no session.
 */
public abstract class RootShareToActivity extends FrsipShareToActivity {

    public abstract Class<? extends Activity> getLoginActivityClass();

    public abstract void startMobileService();

    public abstract int getPrimaryDarkColor();

    /**
     * The library's names for these answers forward to the subclass's own methods.
     */
    @Override
    public Class<? extends Activity> getSignInActivityClass() {
        return getLoginActivityClass();
    }

    @Override
    public int getPrimaryColorRes() {
        return getPrimaryDarkColor();
    }

    @Override
    public void reconnectService() {
        super.reconnectService();
        startMobileService();
        // the chat log is fetched again; when it is in, the conversations show
        Messaging.getInstance().fetchMessages(this);
    }
}

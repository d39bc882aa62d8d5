/*
 * App messaging service that keeps all library behavior except the XMPP logged-in callback, which
 * it overrides.
 */
package com.welsanor.frsipmobile.messaging;

import com.welsanor.chat.services.RootMessagingService;

public class MessagingService extends RootMessagingService {

    @Override
    public void onXmppLoggedIn() {
        // Intentionally does nothing.
    }
}

/*
 * Puts a contact's first and last names into the shared user directory, then opens the one-to-one
 * details page from an intent that carries only a JID. The page must join the names into one
 * display name and show the JID. The notification setting is read with the JID's local part and
 * the server name that DomainManager derives from its domain, both before and after the click.
 * Without the JID extra, the activity finishes at once.
 */
package com.welsanor.frsipmobile.messaging.single;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConversationDetailsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheContactAndTurnsTheConversationNotificationsOff() {
        Map<String, String> details = new HashMap<>();
        details.put("firstName", "Alice");
        details.put("lastName", "Smith");
        // The entry is keyed by the JID's local part, which is where the page finds the names it
        // shows.
        Messaging.getInstance().getUserDirectory().update(Collections.singletonMap("alice", details));

        Intent intent = new Intent(app, ConversationDetailsActivity.class)
                .putExtra("com.welsanor.messaging.application.MessagingApplication.JID", "alice@example.org");
        ConversationDetailsActivity activity = Robolectric.buildActivity(ConversationDetailsActivity.class, intent)
                .setup().get();

        assertEquals("Alice Smith", ((TextView) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("alice@example.org", ((TextView) activity.findViewById(R.id.jid)).getText().toString());

        String serverName = DomainManager.getServerNameForDomain(app, "example.org");
        assertTrue(Messaging.isNotificationEnabled(app, "alice", serverName));
        activity.findViewById(R.id.rlNotification).performClick();
        assertFalse(Messaging.isNotificationEnabled(app, "alice", serverName));
    }

    @Test
    public void closesWithoutAContact() {
        // The intent has no extras at all, so there is no contact to show.
        ConversationDetailsActivity activity = Robolectric.buildActivity(ConversationDetailsActivity.class)
                .setup().get();
        assertTrue(activity.isFinishing());
    }
}

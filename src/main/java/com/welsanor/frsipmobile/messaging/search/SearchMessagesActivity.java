/*
 * Tells RootSearchMessagesActivity which conversation screen belongs to this app: the
 * ConversationActivity subclass in the messaging package.
 */
package com.welsanor.frsipmobile.messaging.search;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.search.RootSearchMessagesActivity;
import com.welsanor.frsipmobile.messaging.ConversationActivity;

public class SearchMessagesActivity extends RootSearchMessagesActivity {
    @Override
    public Class<? extends RootConversationActivity> getConversationActivityClass() {
        return ConversationActivity.class;
    }
}

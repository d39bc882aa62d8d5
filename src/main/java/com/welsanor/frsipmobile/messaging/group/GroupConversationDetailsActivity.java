/*
 * Supplies the group details screen's app-specific choices to
 * RootGroupConversationDetailsActivity: CreateConversationActivity for creating conversations,
 * ConversationDetailsActivity as the details class, and colour resource IDs.
 * ConversationDetailsActivity is also the class ConversationActivity returns as its chat window.
 */
package com.welsanor.frsipmobile.messaging.group;

import com.welsanor.chat.activities.RootConversationDetailsActivity;
import com.welsanor.chat.activities.RootGroupConversationDetailsActivity;
import com.welsanor.frsipMobile.R;
import com.welsanor.messaging.activities.FrsipCreateConversationActivity;
import com.welsanor.frsipmobile.messaging.single.ConversationDetailsActivity;
import com.welsanor.frsipmobile.messaging.single.CreateConversationActivity;

public class GroupConversationDetailsActivity
    extends RootGroupConversationDetailsActivity {

    @Override
    public Class<? extends FrsipCreateConversationActivity> getCreateConversationClass() {
        return CreateConversationActivity.class;
    }

    @Override
    public Class<? extends RootConversationDetailsActivity> getDetailsClass() {
        return ConversationDetailsActivity.class;
    }

    @Override
    public int getThemeColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getToolbarColor() {
        // The toolbar uses colorPrimaryDark, the same resource ConversationActivity uses for its
        // status bar.
        return R.color.colorPrimaryDark;
    }
}

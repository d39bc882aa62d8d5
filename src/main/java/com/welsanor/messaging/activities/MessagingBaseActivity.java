package com.welsanor.messaging.activities;

import android.content.Intent;
import android.os.Bundle;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.v2.message.list.MessageListActivity;

import unnamed.Logger;

public abstract class MessagingBaseActivity extends FrsipBaseActivity {

    public static String UPDATE_MISSED_CHAT_COUNT_ACTION = "com.welsanor.messaging.activities.MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT";

    public abstract void clearNotifications();

    /**
     * Acts only when "doShowChat" is set and the given intent did not come from
     * history, so a relaunch from recents does not reopen the chat. The flag is removed first so
     * the same intent cannot open the chat twice. Notifications are cleared even when "other_id"
     * is missing.
     */
    public void openChatFromIntent(Intent intent) {
        if (intent.getBooleanExtra("doShowChat", false) && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
            intent.putExtra("doShowChat", false);
            intent.removeExtra("doShowChat");

            clearNotifications();

            String otherId = intent.getStringExtra("other_id");
            String serverName = intent.getStringExtra("serverName");

            if (otherId != null) {
                Intent messageIntent = new Intent(this, MessageListActivity.class);
                messageIntent.putExtra("other_id", otherId);
                messageIntent.putExtra("serverName", serverName);
                if (intent.getBooleanExtra("isMUC", false)) {
                    messageIntent.putExtra("isMUC", true);
                }
                startActivity(messageIntent);
            }
        } else {
            Logger.debug("DO_SHOW_CHAT is false. Not launching opening Message List");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openChatFromIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MessagingApplication app = (MessagingApplication) getApplication();

        // Clears the application's current-activity reference once this activity is destroyed.
        app.setCurrentActivity(null);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        openChatFromIntent(intent);
    }
}

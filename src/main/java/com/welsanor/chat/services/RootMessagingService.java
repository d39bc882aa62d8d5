/*
 * Turns the messages the messaging library has queued for notification into system notifications.
 * For each queued bundle it finds the chat address of the group or user, skips the chat now on
 * screen, picks a text for the message and passes everything to MessageNotifier with a
 * notification id from the application.
 */
package com.welsanor.chat.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.v2.data.ConversationDetails;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.welsanor.messaging.v2.data.User;

import unnamed.Logger;
import unnamed.MessageNotifier;

/**
 * The library's messaging service: shows the notifications of the messages received.
 */
public abstract class RootMessagingService extends FrsipMessagingService {

    /**
     * The service is started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows a notification for each received message kept since the last time, unless its
     * conversation is open on screen.
     */
    @Override
    public void onMessageNotification() {
        // Without a MessagingApplication nothing is shown and the queue is not taken.
        if (!(getApplication() instanceof MessagingApplication)) {
            return;
        }
        MessagingApplication app = (MessagingApplication) getApplication();
        for (Bundle bundle : Messaging.getInstance().takePendingNotifications()) {
            ConversationDetails conversation = (ConversationDetails) bundle.getSerializable("conversationDetails");
            MessageDetails message = (MessageDetails) bundle.getSerializable("messageDetails");
            // A bundle missing either object, or whose conversation has neither group nor user
            // below, gets no notification.
            if (conversation == null || message == null) {
                continue;
            }
            String targetId;
            String serverName;
            // A conversation with both a group and a user is addressed as the group.
            if (conversation.getGroup() != null) {
                targetId = conversation.getGroup().getId();
                serverName = conversation.getGroup().getServerName();
            } else if (conversation.getUser() != null) {
                targetId = conversation.getUser().getId();
                serverName = conversation.getUser().getServerName();
            } else {
                continue;
            }
            // Example: id "42" on server "srv" gives "42@srv", which must equal getCurrentChat
            // exactly for the chat to count as open.
            String chatAddress = targetId + "@" + serverName;
            if (chatAddress.equals(Messaging.getInstance().getCurrentChat())) {
                Logger.debug("Conversation %s is open, no notification", chatAddress);
                continue;
            }
            User sender = message.getUser();
            String content = contentOf(this, message);
            // A conversation without a stored conversation record passes uid 0.
            long conversationUid = conversation.getConversation() != null ? conversation.getConversation().getUid() : 0;
            // withTone is true when the bundle does not carry the key.
            MessageNotifier.show(this, app, targetId, message.getMessage().getMessageId(), serverName,
                    sender.getId(), sender.getDisplayName(this), content,
                    bundle.getBoolean("withTone", true), app.getNotificationId(), conversationUid);
        }
    }

    /**
     * Picks the text in order: a non-empty body, else the attachment's name, else the location as
     * "latitude, longitude", else empty text; for example, an empty body with a location at 1.5,
     * 2.5 gives "1.5, 2.5".
     */
    private static String contentOf(Context context, MessageDetails message) {
        if (!message.getMessage().getBody().isEmpty()) {
            return message.getMessage().getBody();
        }
        if (message.getAttachment() != null) {
            return message.getAttachment().getName();
        }
        if (message.getLocation() != null) {
            return message.getLocation().getLatitude() + ", " + message.getLocation().getLongitude();
        }
        return "";
    }
}

package com.welsanor.messaging.common;

import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import unnamed.ChatMessageManager;
import org.json.JSONArray;
import com.welsanor.messaging.network.MessagingRequest;
import android.app.Activity;
import android.content.Intent;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.message.list.MessageListActivity;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import unnamed.ArchivePacketExtension;
import com.welsanor.frsiplibrary.presence.PresenceHelper;
import unnamed.AppSettings;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.messaging.crosssite.DomainManager;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.ImageFileDirectory;
import unnamed.Logger;
import unnamed.RequestManager;

/**
 * The messaging module's process-wide state: the application context, the request queue the
 * messaging requests go through, new message ids, and per-conversation notification switches.
 */
public final class Messaging {

    public static final String GET_MESSAGES_BROADCAST = "com.welsanor.messaging.common.Messaging.GET_MESSAGES_BROADCAST";
    private static final String NOTIFICATION_KEY = "com.welsanor.messaging.common.Messaging.NOTIFICATION_ENABLED.";
    private static final Messaging instance = new Messaging();

    public Context context;
    private RequestManager requestManager;

    private Messaging() {
    }

    public static Messaging getInstance() {
        return instance;
    }

    public void setApplication(Application application) {
        this.context = application;
    }

    /**
     * The queue registered last, or the app's queue once a context is known.
     */
    public RequestManager getRequestManager() {
        if (requestManager == null && context != null) {
            requestManager = RequestManager.getInstance(context);
        }
        return requestManager;
    }

    public RequestManager getRequestQueue() {
        return getRequestManager();
    }

    public void setRequestManager(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public void registerRequestManager(RequestManager requestManager) {
        setRequestManager(requestManager);
    }

    /**
     * Id of an XMPP stanza; unique across devices.
     */
    public String generateStanzaId(Context context) {
        return UUID.randomUUID().toString();
    }

    /**
     * Id of a chat message, the same on every device that shows it.
     */
    public String generateMessageId(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String generateMsgUniqueId(Context context) {
        return generateMessageId(context);
    }

    private static String notificationKey(String id, String serverName) {
        return NOTIFICATION_KEY + id + (serverName == null || serverName.isEmpty() ? "" : "@" + serverName);
    }

    /**
     * Notifications of a conversation are on until the user turns them off.
     */
    public static boolean isNotificationEnabled(Context context, String id, String serverName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(notificationKey(id, serverName), true);
    }

    public static void setNotificationEnabled(Context context, String id, String serverName, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(notificationKey(id, serverName), enabled).apply();
    }

    // ---- the chat session of the signed-in user ----

    /**
     * Messages being downloaded or uploaded: message id to the last percentage told.
     */
    public final HashMap<String, Integer> attachmentMsgIdsInProgress = new HashMap<>();

    public final TokenManager tokenManager = new TokenManager();

    private final UserDirectory userDirectory = new UserDirectory();
    private final ArrayList<Bundle> pendingNotifications = new ArrayList<>();
    private final HashMap<String, Integer> unreadCounts = new HashMap<>();
    private JSONObject initInfo;
    private String currentChat;




    /**
     * Makes the messaging state usable from a service started before the application set it.
     */
    public static void initialize(Context context) {
        if (getInstance().context == null) {
            getInstance().setApplication((Application) context.getApplicationContext());
        }
    }

    /**
     * Forgets the session: start-up information, unread counts and notifications not yet shown.
     */
    public static void reset(Context context) {
        Messaging messaging = getInstance();
        synchronized (messaging) {
            messaging.initInfo = null;
            messaging.unreadCounts.clear();
            messaging.pendingNotifications.clear();
            messaging.attachmentMsgIdsInProgress.clear();
            messaging.currentChat = null;
        }
    }


    /** The signed-in user's id, the local part of their address. */
    public String getLocalUserId(Context context) {
        return Profile.getUsername(context);
    }

    /** "user@domain" of the signed-in user. */
    public String getSelfBareJID(Context context) {
        return getLocalUserId(context) + "@" + Profile.getDomain(context);
    }

    public String getUserJid(Context context) {
        return getSelfBareJID(context);
    }


    /** Whether a user name and domain are known to sign in with. */
    public boolean hasAccountInfo(Context context) {
        return !Profile.getUsername(context).isEmpty() && !Profile.getDomain(context).isEmpty();
    }

    /**
     * Takes in the start-up information of the chat the login answered: the app token ("token"),
     * the XMPP domain of the local server ("domain") and the cross-site servers ("domains", server
     * name to domain).
     */
    public void loadInitInfo(Context context, JSONObject info, String address) {
        synchronized (this) {
            initInfo = info;
        }
        String token = info.optString("token");
        if (!token.isEmpty()) {
            tokenManager.setAppToken(token);
        }
        String domain = info.optString("domain");
        if (!domain.isEmpty()) {
            DomainManager.Companion.setLocalHost(context, domain);
        }
        JSONObject domains = info.optJSONObject("domains");
        if (domains != null) {
            HashMap<String, String> mapped = new HashMap<>();
            Iterator<String> keys = domains.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                mapped.put(key, domains.optString(key));
            }
            DomainManager.Companion.saveDomains(context, mapped);
        }
        Logger.debug("Init info loaded for %s", address);
    }

    public synchronized JSONObject getInitInfo() {
        return initInfo;
    }

    /**
     * Unread messages per conversation ("user@server", the server "" for the local one), as the
     * server counted them.
     */
    public synchronized void setUnreadCounts(Context context, Map<String, Integer> counts, String serverName) {
        unreadCounts.clear();
        unreadCounts.putAll(counts);
    }

    public synchronized Map<String, Integer> getUnreadCounts() {
        return new HashMap<>(unreadCounts);
    }



    public UserDirectory getUserDirectory() {
        return userDirectory;
    }

    /**
     * Keeps a downloaded image under the cache key, in the app's image cache folder.
     */
    public void cacheImage(Context context, String cacheKey, byte[] image) {
        if (image == null) {
            return;
        }
        File file = new File(ImageFileDirectory.cacheDirectory(context), cacheKey);
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(image);
        } catch (IOException e) {
            Logger.error(e, "Caching image %s failed", cacheKey);
        }
    }

    /** How the chat's notifications look. */
    public Config getConfig() {
        return new Config(context);
    }

    /** The address of the conversation open on screen, null when none is. */
    public synchronized String getCurrentChat() {
        return currentChat;
    }

    public synchronized void setCurrentChat(String chat) {
        currentChat = chat;
    }

    /** Keeps notifications of received messages for the messaging service to show. */
    public synchronized void addPendingNotifications(List<Bundle> notifications) {
        pendingNotifications.addAll(notifications);
    }

    /** The notifications kept, which are no longer kept afterwards. */
    public synchronized List<Bundle> takePendingNotifications() {
        ArrayList<Bundle> taken = new ArrayList<>(pendingNotifications);
        pendingNotifications.clear();
        return taken;
    }

    /**
     * The names of the users of the server's directory: user id to "firstName" and "lastName".
     */
    public static final class UserDirectory {
        private final HashMap<String, Map<String, String>> users = new HashMap<>();

        public synchronized void update(Map<String, Map<String, String>> directory) {
            users.putAll(directory);
        }

        /** The user's details; empty when the directory does not know the user. */
        public synchronized Map<String, String> getUserDetails(String id) {
            Map<String, String> details = users.get(id);
            return details != null ? new HashMap<>(details) : new HashMap<>();
        }
    }

    /** The app token the API is called with (see RequestManager). */
    public final class TokenManager {
        public String getAppToken() {
            RequestManager manager = getRequestManager();
            return manager != null ? manager.getAppToken() : "";
        }

        public void setAppToken(String token) {
            RequestManager manager = getRequestManager();
            if (manager != null) {
                manager.setAppToken(token);
            }
        }

        public void clearAppToken() {
            setAppToken("");
        }
    }

    /** How the chat's notifications look: the app's icon. */
    public static final class Config {
        private final Context context;

        Config(Context context) {
            this.context = context;
        }

        public int getSmallIcon() {
            Context app = context != null ? context.getApplicationContext() : null;
            return app instanceof FrsipApplication ? ((FrsipApplication) app).getAppIconRes() : android.R.drawable.stat_notify_chat;
        }
    }

    // ---- what the chat screens keep and send per conversation ----

    private static final String DRAFT_KEY = "com.welsanor.messaging.common.Messaging.DRAFT.";
    private static final String REPLY_DRAFT_KEY = "com.welsanor.messaging.common.Messaging.REPLY_DRAFT.";
    private static final String DISPLAY_MESSAGE_KEY = "com.welsanor.messaging.common.Messaging.DISPLAY_MESSAGE.";

    private static String chatAddress(String id, String serverName) {
        return id + "@" + (serverName == null ? "" : serverName);
    }

    /** Keeps the text typed in the conversation with the user or group id and not sent yet. */
    public static void saveDraft(Context context, String id, String serverName, String text) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DRAFT_KEY + chatAddress(id, serverName), text == null ? "" : text).apply();
    }

    public static String getDraft(Context context, String id, String serverName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DRAFT_KEY + chatAddress(id, serverName), "");
    }

    /** Keeps the id of the message being replied to in the conversation ("" for none). */
    public static void saveReplyDraft(Context context, String id, String serverName, String replyMessageId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(REPLY_DRAFT_KEY + chatAddress(id, serverName), replyMessageId == null ? "" : replyMessageId).apply();
    }

    public static String getReplyDraft(Context context, String id, String serverName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(REPLY_DRAFT_KEY + chatAddress(id, serverName), "");
    }

    /** "id@server" when the conversation holds a draft, so it is kept; "" otherwise. */
    public static String getConversationKey(Context context, String id, String serverName) {
        return getDraft(context, id, serverName).isEmpty() ? "" : chatAddress(id, serverName);
    }

    /** The message a conversation opens at ("" for its newest); kept until another is set. */
    public static void setDisplayMessageId(Context context, String id, String serverName, String messageId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(DISPLAY_MESSAGE_KEY + chatAddress(id, serverName), messageId == null ? "" : messageId).apply();
    }

    public static String getDisplayMessageId(Context context, String id, String serverName) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DISPLAY_MESSAGE_KEY + chatAddress(id, serverName), "");
    }

    /** The conversation was read here: the server's unread count of it no longer counts. */
    public synchronized void resetUnreadCount(Context context, String id, String serverName) {
        unreadCounts.remove(chatAddress(id, serverName));
        unreadCounts.remove(id);
    }

    /** The chat's start-up information from the server (see loadInitInfo); null before login. */
    public JSONObject getConfiguration() {
        return getInitInfo();
    }

    /** The server sets its own limit of the size of files sent ("max_upload_size", in MB). */
    public boolean isCustomFileSizeEnabled(Context context) {
        JSONObject info = getInitInfo();
        return info != null && info.optInt("max_upload_size", 0) > 0;
    }

    /** The largest file that may be sent, in MB: the server's limit, 20 when it sets none. */
    public int getMaxUploadSize(Context context) {
        return isCustomFileSizeEnabled(context) ? getInitInfo().optInt("max_upload_size", 20) : 20;
    }

    /** How many members a group may have: the server's limit ("max_group_size"), 50 otherwise. */
    public int getMaxGroupSize(Context context) {
        JSONObject info = getInitInfo();
        int size = info == null ? 0 : info.optInt("max_group_size", 0);
        return size > 0 ? size : 50;
    }

    public String getSelfUsername(Context context) {
        return getLocalUserId(context);
    }

    public String getSelfJid(Context context) {
        return getSelfBareJID(context);
    }

    /** The address of the group chat room [roomId] on the local server. */
    public static String getRoomJid(Context context, String roomId) {
        return DomainManager.buildConferenceAddress(context, roomId, "");
    }

    /**
     * The signed-in user's name as the server's directory gives it ("firstName lastName"); "" when
     * the directory does not know it.
     */
    public String getDisplayName(Context context) {
        Map<String, String> details = getUserDirectory().getUserDetails(getLocalUserId(context));
        String firstName = details.containsKey("firstName") ? details.get("firstName") : "";
        String lastName = details.containsKey("lastName") ? details.get("lastName") : "";
        return (firstName + " " + lastName).trim();
    }

    /** Where the server hands out a SIP account to the signed-in user. */
    public String getProvisioningUrl(Context context) {
        return FrsipRequest.getBaseUrl(context) + "get/sip/account";
    }

    /** The HTTP client for uploads sent as multipart forms; made on first use. */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClientBuilder.create().useSystemProperties().build();
        }
        return httpClient;
    }

    private HttpClient httpClient;

    /**
     * The XMPP connection of the signed-in user; null before the first connect.
     */
    public static XMPPConnection getConnection(Context context) {
        return XmppConnectionUtils.getInstance(context).getConnection();
    }

    /**
     * The signed-in user as stored in the chat's database, stored first when missing.
     */
    public static User getSelfUser(Context context) {
        String id = getInstance().getLocalUserId(context);
        User self = MessageRepository.getInstance(context).getOrCreateUser(new User(id, ""));
        return self != null ? self : new User(id, "");
    }

    public static User getCurrentUser(Context context) {
        return getSelfUser(context);
    }

    /**
     * The user signed out: the chat connection is closed and the session forgotten.
     */
    public static void onSignOut(Context context) {
        XmppConnectionUtils.getInstance(context).stop();
        reset(context);
        getInstance().tokenManager.clearAppToken();
    }

    /** The signed-in user's address with this device's resource; the bare address before login. */
    public String getSelfFullJID(Context context) {
        XMPPTCPConnection connection = XmppConnectionUtils.getInstance(context).getConnection();
        if (connection != null && connection.getUser() != null) {
            return connection.getUser().toString();
        }
        return getSelfBareJID(context);
    }

    /**
     * Fetches the messages received while the app was away ("private" and "group" lists) and
     * hands them to ChatMessageManager.
     */
    public void fetchMessages(final Context context) {
        final MessagingRequest.MessagingAction action = MessagingRequest.MessagingAction.GetMessages;
        MessagingRequest request = new MessagingRequest(getRequestManager(), action, null, null,
                new MessagingRequest.ResponseListener(action) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        ChatMessageManager manager = ChatMessageManager.getInstance(context);
                        JSONArray privateMessages = response.optJSONArray("private");
                        JSONArray groupMessages = response.optJSONArray("group");
                        if (privateMessages != null) {
                            manager.processIncomingMessages(privateMessages, false);
                        }
                        if (groupMessages != null) {
                            manager.processIncomingMessages(groupMessages, true);
                        }
                        // the chat log is in: a share waiting for it shows the conversations
                        AppSettings.sendLocalBroadcast(context, "com.welsanor.messaging.chat.log.did.fetch", null);
                    }
                }, new MessagingRequest.ErrorListener(context, action));
        getRequestManager().add(request);
    }

    /**
     * The chat connected to the server serverName: messages kept while away are sent.
     */
    public void onConnected(Context context, String serverName) {
        XMPPTCPConnection connection = XmppConnectionUtils.getInstance(context).getConnection();
        if (connection != null) {
            XmppConnectionUtils.getInstance(context).getResendManager().resend(connection,
                    stanza -> {
                        XmppConnectionUtils.getInstance(context).pendingMessages().remove(stanza.getStanzaId());
                        return kotlin.Unit.INSTANCE;
                    });
        }
        Logger.info("Chat connected to %s", serverName.isEmpty() ? "the local server" : serverName);
    }

    /**
     * Follows the XMPP connections the messaging service makes: once one has logged in, the
     * service is told.
     */
    public static class ConnectionListener implements ConnectionCreationListener, org.jivesoftware.smack.ConnectionListener {
        private final FrsipMessagingService service;

        public ConnectionListener(FrsipMessagingService service) {
            this.service = service;
        }

        @Override
        public void connectionCreated(XMPPConnection connection) {
            connection.addConnectionListener(this);
        }

        @Override
        public void connected(XMPPConnection connection) {
            Logger.info("XMPP connected");
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            Logger.info("XMPP authenticated, resumed = %s", resumed);
            service.onConnectAndLoginFinished();
            // The presence of the other users comes with this connection's presence stanzas.
            if (AppSettings.isPresenceEnabled(service)) {
                PresenceHelper.getInstance(service).attach(connection,
                        domain -> DomainManager.getServerNameForDomain(service, domain));
            }
        }

        @Override
        public void connectionClosed() {
            Logger.info("XMPP connection closed");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Logger.warn("XMPP connection closed on error: %s", e.getMessage());
        }
    }

    /**
     * The conversation with the user or group id was removed here: the user's other devices put it
     * away as well (archive notice to the user's own address).
     */
    public void sendRemoveConversation(Context context, String id, String serverName) {
        boolean isGroup = MessageRepository.getInstance(context).groupExists(id, serverName == null ? "" : serverName);
        String target = isGroup ? DomainManager.buildConferenceAddress(context, id, serverName)
                : DomainManager.buildServerAddress(context, id, serverName);
        try {
            Message notice = new Message(JidCreate.from(getSelfBareJID(context)), Message.Type.normal);
            notice.setStanzaId(generateStanzaId(context));
            notice.addExtension(new ArchivePacketExtension(target));
            XmppConnectionUtils.getInstance(context).sendStanza(notice);
        } catch (Exception e) {
            Logger.warn("Remove notice for %s not sent: %s", target, e.getMessage());
        }
    }

    /** The group was deleted here: its draft and notice to the user's other devices. */
    public static void onGroupDeleted(Context context, String groupId, String serverName) {
        if (groupId == null) {
            return;
        }
        saveDraft(context, groupId, serverName, "");
        saveReplyDraft(context, groupId, serverName, "");
        getInstance().sendRemoveConversation(context, groupId, serverName);
    }

    /** The one-to-one conversation with the user was deleted here (see onGroupDeleted). */
    public static void deleteConversation(Context context, String userId, String serverName) {
        onGroupDeleted(context, userId, serverName);
    }

    /** Opens the group's conversation. */
    public void openGroupChat(Activity activity, Group group) {
        if (group == null) {
            return;
        }
        Intent intent = new Intent(activity, MessageListActivity.class);
        intent.putExtra("other_id", group.getId());
        intent.putExtra("serverName", group.getServerName());
        intent.putExtra("isMUC", true);
        activity.startActivity(intent);
    }

    /**
     * The stored conversation with the user or group [id] on [serverName] whose message is being
     * notified (its uid goes with the notification's reply); stored now when there is none.
     */
    public long getConversationNotificationId(Context context, String id, String serverName) {
        MessageRepository repository = MessageRepository.getInstance(context);
        return repository.getConversationByJID(id, serverName, repository.groupExists(id, serverName)).getUid();
    }
}

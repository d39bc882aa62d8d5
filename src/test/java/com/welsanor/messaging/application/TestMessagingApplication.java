/*
 * A messaging application for the tests. It clears Picasso's leftover singleton before starting,
 * answers every hook of the base class with fixed values or no-ops, and keeps the users handed to
 * updateUsers in a public list that tests can read. Only chat, group chat and file transfer are
 * switched on. It registers no rooms or contacts, and every user is placed in one domain.
 */
package com.welsanor.messaging.application;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.welsanor.frsipmobile.messaging.MessagingJobService;
import com.welsanor.frsipmobile.messaging.MessagingService;
import com.welsanor.messaging.services.FrsipMessagingJobService;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.v2.data.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Room;

/**
 * The messaging application as the tests run it: the app's messaging services, chat on, and the
 * users handed to the system contacts kept for the tests to read.
 */
public class TestMessagingApplication extends MessagingApplication {

    /**
     * Only updateUsers ever adds to this list, and nothing here clears it. Each batch is appended,
     * so a user synced twice appears twice.
     */
    public final List<User> syncedUsers = new ArrayList<>();

    /**
     * Each test makes a new application in the same JVM, and Picasso keeps the singleton of the
     * one before; it is dropped so that this application can install its own.
     */
    @Override
    public void onCreate() {
        forgetPicasso();
        super.onCreate();
    }

    /**
     * The method is static so it can also be called without an application instance. It sets
     * Picasso's private static singleton field to null through reflection.
     */
    public static void forgetPicasso() {
        try {
            java.lang.reflect.Field singleton = com.squareup.picasso.Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field stops start-up with an exception, rather than
            // letting the test go on with the previous application's Picasso.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every notification uses the same id, 1.
     */
    @Override public int getNotificationId() { return 1; }
    /**
     * There are never any rooms: lookups by name or address return null, and the list queries
     * return fresh empty lists.
     */
    @Override public Room getRoomByName(String roomName) { return null; }
    @Override public Room getRoomByJid(String jid) { return null; }
    @Override public ArrayList<Room> getRoomsForDomain(String domain) { return new ArrayList<>(); }
    @Override public ArrayList<Room> getRoomsForServer(String server) { return new ArrayList<>(); }
    @Override public ArrayList<Room> getContactsForDomain(String domain) { return new ArrayList<>(); }
    @Override public ArrayList<Room> getContactsForServer(String server) { return new ArrayList<>(); }
    /**
     * These two services are what the messaging library starts for chat and for its scheduled
     * jobs.
     */
    @Override public Class<? extends FrsipMessagingService> getMessagingServiceClass() { return MessagingService.class; }
    @Override public Class<? extends FrsipMessagingJobService> getJobServiceClass() { return MessagingJobService.class; }
    /**
     * The method is synchronized so that concurrent calls each append their whole batch.
     */
    @Override public synchronized void updateUsers(List<User> contacts) { syncedUsers.addAll(contacts); }
    @Override public String getAppKey() { return "test"; }
    /**
     * A new empty map is returned on each call, so no feature flag is ever set.
     */
    @Override public Map<String, Boolean> getFeatureFlags() { return new HashMap<>(); }
    /**
     * These are no-ops: fetchServiceAddress never calls addressCallback, so anything waiting on it
     * gets no answer.
     */
    @Override public void showChatScreen(Activity activity, String address) { }
    @Override public void fetchServiceAddress(String to, ServiceAddressCallback addressCallback) { }
    /**
     * Of these switches, only chat, group chat and file transfer return true.
     */
    @Override public boolean isPushEnabled() { return false; }
    @Override public boolean isPresenceEnabled() { return false; }
    @Override public boolean isChatEnabled() { return true; }
    @Override public boolean isGroupChatEnabled() { return true; }
    @Override public boolean isVoicemailEnabled() { return false; }
    @Override public boolean isTransferEnabled() { return false; }
    @Override public boolean isConferenceEnabled() { return false; }
    @Override public boolean isVideoCallEnabled() { return false; }
    @Override public boolean isFileTransferEnabled() { return true; }
    @Override public boolean isCallHistoryEnabled() { return false; }
    @Override public boolean isContactsSyncEnabled() { return false; }
    @Override public boolean isScreenShareEnabled() { return false; }
    @Override public boolean isAutoAnswerEnabled() { return false; }
    @Override public boolean isSecureCallEnabled() { return false; }
    @Override public boolean isDndEnabled() { return false; }
    /**
     * The server host is always empty for every user.
     */
    @Override public String getServerHost(String user) { return ""; }
    @Override public void openChat(Activity activity, String address, String displayedName) { }
    @Override public void clearSession() { }
    @Override public Map<String, String> getUserSettings(String address) { return new HashMap<>(); }
    @Override public void startCall(Activity activity, String to, String callType) { }
    /**
     * The main, login and splash screens are all the plain Activity class, and the splash is
     * always reported ready.
     */
    @Override public Class<? extends Activity> getMainActivityClass() { return Activity.class; }
    @Override public Class<? extends Activity> getLoginActivityClass() { return Activity.class; }
    @Override public Class<? extends Activity> getSplashActivityClass() { return Activity.class; }
    @Override public boolean isSplashActivityReady() { return true; }
    @Override public void automaticSignOut() { }
    /**
     * The avatar loaders do nothing and never call their callbacks.
     */
    @Override public void loadAvatarWithSize(ImageView imageView, String user, boolean shouldCache, int placeHolder, int sizeParams) { }
    @Override public void loadAvatar(ImageView imageView, String user, boolean shouldCache, int placeHolder) { }
    @Override public void loadAvatarWithCallback(ImageView imageView, String user, boolean shouldCache, int placeHolder, DeviceUnregisterCallback callback) { }
    @Override public void loadAvatarWithSizeAndCallback(ImageView imageView, String user, boolean shouldCache, int placeHolder, int size, DeviceUnregisterCallback callback) { }
    /**
     * Every user is placed in the same domain, the one the tests also store as the profile domain.
     */
    @Override public String getDomainForUser(String user) { return "example.org"; }
    @Override public String getBuildFlavor() { return "test"; }
    @Override public int getAppIconRes() { return android.R.drawable.stat_notify_chat; }
    @Override public String getBrandName() { return "Test"; }
    @Override public void openUrl(Context context, String url) { }
}

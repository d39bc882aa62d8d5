package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.squareup.picasso.Callback;
import com.welsanor.broadcast.receivers.DozeModeReceiver;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.CallManager;
import com.welsanor.call.maker.CallMaker;
import com.welsanor.contacts.refactor.di.ContactsModuleKt;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.push.FrsipNotificationService;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.meetMe.data.source.ConferenceRepository;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.services.FrsipMessagingService;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.message.list.MessageListActivity;
import com.welsanor.pushtotalk.PushToTalkManager;

import org.koin.android.ext.koin.KoinExtKt;
import org.koin.core.context.DefaultContextExtKt;
import org.koin.core.context.GlobalContext;
import org.linphone.core.Core;
import org.linphone.setup.RootLoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import unnamed.ActivityTracker;
import unnamed.AppSettings;
import unnamed.EventDispatcherManager;
import unnamed.JidUtils;
import unnamed.Logger;
import unnamed.RequestManager;
import unnamed.Room;

/**
 * The phone app's application: it starts the SIP and chat services for a signed-in user, keeps
 * the chat directory, signs out, and hands calls, chats and avatars to the screens that show them.
 * The build's own subclass names the screens and services.
 */
public abstract class RootApplication extends MessagingApplication implements ActivityTracker {

    /** Set once the splash screen has handed on. */
    public boolean splashActivityReady;
    /** A screen of the app shows. */
    public boolean inForeground;
    public EventDispatcherManager eventDispatcher;
    private final ArrayList<Room> rooms = new ArrayList<>();
    private PushToTalkManager pushToTalkManager;

    public abstract Class<? extends FrsipCallScreenActivity> getCallScreenActivityClass();

    public abstract Class<? extends FrsipCallService> getCallServiceClass();

    public abstract Class<? extends MessageListActivity> getMessageListActivityClass();

    public abstract Class<? extends Service> getForegroundServiceClass();

    public abstract Class<? extends RootJobService> getRootJobServiceClass();

    public abstract Class<? extends FrsipNotificationService> getNotificationServiceClass();

    public abstract Class<? extends RootService> getRootServiceClass();

    @Override
    public abstract Class<? extends RootLoginActivity> getLoginActivityClass();

    @Override
    public void onCreate() {
        super.onCreate();
        CallManager.getInstance().init(this, getCallServiceClass(), getCallScreenActivityClass());
        if (GlobalContext.INSTANCE.getOrNull() == null) {
            DefaultContextExtKt.startKoin(koin -> {
                KoinExtKt.androidContext(koin, this);
                koin.modules(ContactsModuleKt.getContactsModule());
                return Unit.INSTANCE;
            });
        }
        if (AppSettings.isLoggedIn(this)) {
            startServices();
        }
        // Leaving doze, the services are started again once the network is back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter dozeFilter = new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            dozeFilter.addAction("android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED");
            DozeModeReceiver dozeModeReceiver = new DozeModeReceiver(getMessagingServiceClass(), getJobServiceClass(),
                    getRootServiceClass(), getRootJobServiceClass());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(dozeModeReceiver, dozeFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(dozeModeReceiver, dozeFilter);
            }
        }
    }

    /**
     * Starts the SIP service, the server's notification socket and, when chat is on, the chat
     * service.
     */
    public void startServices() {
        RootService.start(this, new Intent(RootService.ACTION_START), getRootServiceClass(), getRootJobServiceClass());
        startService(new Intent(this, getNotificationServiceClass()));
        if (AppSettings.isMessagingEnabled(this)) {
            FrsipMessagingService.startMessagingService(this, getMessagingServiceClass(), getJobServiceClass());
        }
    }

    public void stopServices() {
        stopService(new Intent(this, getRootServiceClass()));
        stopService(new Intent(this, getMessagingServiceClass()));
        stopService(new Intent(this, getNotificationServiceClass()));
    }

    /**
     * The login stored new credentials: the SIP engine registers with them.
     */
    public void onCredentialsSaved() {
        if (RootService.isReady()) {
            refreshRegistration();
        }
    }

    /**
     * Signed in: the chat is on when this app offers it, and the services start.
     */
    public void onLoginSucceeded() {
        AppSettings.setLoggedIn(this, true);
        AppSettings.setMessagingEnabled(this, isChatEnabled());
        startServices();
        checkAndRegisterDevice();
    }

    /**
     * Signs out; with unregistering, the device leaves the server's push list first and the main
     * screen completes the sign-out when the server answered (completeSignOut).
     */
    public void requestSignOut(boolean shouldUnregisterDevice) {
        signOut(shouldUnregisterDevice, SignOutType.NORMAL);
        if (!shouldUnregisterDevice) {
            completeSignOut();
        }
    }

    /**
     * The local part of signing out: the services stop, the session ends and the login screen
     * shows.
     */
    public void completeSignOut() {
        signOut(false, SignOutType.NORMAL);
        stopServices();
        clearSession();
        AppSettings.setLoggedIn(this, false);
        AppSettings.setMessagingEnabled(this, false);
        synchronized (rooms) {
            rooms.clear();
        }
        if (eventDispatcher != null) {
            eventDispatcher.disconnect();
            eventDispatcher = null;
        }
        Intent login = new Intent(this, getLoginActivityClass());
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(login);
    }

    /**
     * Removes what the signed-in user left on the device: the saved profiles, settings and
     * databases.
     */
    public void wipeOutData() {
        for (String database : databaseList()) {
            deleteDatabase(database);
        }
        android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit().clear().apply();
    }

    /**
     * Ends the chat session: no conversation is open any more.
     */
    @Override
    public void clearSession() {
        Messaging.getInstance().setCurrentChat(null);
    }

    /**
     * The server refused the app's token: the user is signed out here only, since the device
     * can't be taken off the server's push list without a valid token.
     */
    @Override
    public void automaticSignOut() {
        requestSignOut(false);
    }

    public void onMainActivityCreated() {
        inForeground = true;
    }

    /**
     * Back on the main screen: the SIP registration is refreshed, in case the network changed
     * while the app was away.
     */
    public void onMainActivityResumed() {
        inForeground = true;
        refreshRegistration();
    }

    /**
     * The main screen paused or resumed: whether a screen of the app is in front is read again.
     */
    @Override
    public void refresh() {
        updateForegroundState();
    }

    /**
     * A chat screen came or went: the app is in the foreground while any of its screens shows.
     */
    public void updateForegroundState() {
        inForeground = ProcessLifecycleOwner.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    public void refreshRegistration() {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            core.refreshRegisters();
        }
    }

    /**
     * Connects the server's event dispatcher (conference events) for the signed-in user.
     */
    public void initEventDispatcher() {
        if (eventDispatcher == null) {
            eventDispatcher = new EventDispatcherManager("wss://" + Profile.getServerAddress(this)
                    + ":8443/events-" + Profile.getUsername(this) + "/", new okhttp3.OkHttpClient());
            ConferenceRepository.Companion.getInstance(this).registerEventDispatcher(eventDispatcher);
        }
        eventDispatcher.connect();
    }

    /**
     * The number of unread notifications changed.
     */
    public void update(int count) {
        Logger.info("Unread notifications: %d", count);
    }

    /**
     * The version the SIP engine runs with: the app's, which it names in its User-Agent.
     */
    public String getCoreVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The name the directory gives a user ("user" or "user@domain"); the user id when it knows none.
     */
    public String getContactName(String id) {
        String user = JidUtils.INSTANCE.parseLocalpart(id);
        Map<String, String> details = getUserSettings(id);
        String name = ((details.containsKey("firstName") ? details.get("firstName") : "") + " "
                + (details.containsKey("lastName") ? details.get("lastName") : "")).trim();
        return name.isEmpty() ? user : name;
    }

    @Override
    public Map<String, String> getUserSettings(String address) {
        return Messaging.getInstance().getUserDirectory().getUserDetails(JidUtils.INSTANCE.parseLocalpart(address));
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        // The application's getSplashActivityClass names the screen the splash hands on to: the main screen.
        return getSplashActivityClass();
    }

    @Override
    public boolean isSplashActivityReady() {
        return splashActivityReady;
    }

    @Override
    public void showChatScreen(Activity activity, String address) {
        openChat(activity, address, null);
    }

    @Override
    public void openChat(Activity activity, String address, String displayedName) {
        // The conversation is found by the other party's id and server; the name comes with it. An
        // address without a server (a user name or number) is the id on ours.
        Intent chat = new Intent(activity, getMessageListActivityClass());
        boolean bare = address.indexOf('@') < 0;
        chat.putExtra("other_id", bare ? address : JidUtils.INSTANCE.parseLocalpart(address));
        String domain = bare ? "" : JidUtils.INSTANCE.parseDomain(address);
        chat.putExtra("serverName", domain.isEmpty() || domain.equals(Profile.getDomain(this))
                ? "" : DomainManager.getServerNameForDomain(this, domain));
        activity.startActivity(chat);
    }

    @Override
    public void startCall(Activity activity, String to, String name) {
        CallMaker.companion.callNumberWithName(activity, to, name);
    }

    @Override
    public void openUrl(Context context, String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(view);
    }

    @Override
    public String getDomainForUser(String user) {
        String domain = JidUtils.INSTANCE.parseDomain(user);
        return domain.isEmpty() ? Profile.getDomain(this) : domain;
    }

    /**
     * The server of a cross-site user, by its site's name; "" for a user of our domain, whose name
     * the caller then finds in the contacts.
     */
    @Override
    public String getServerHost(String user) {
        String domain = getDomainForUser(user);
        return domain.equals(Profile.getDomain(this)) ? "" : DomainManager.getServerNameForDomain(this, domain);
    }

    @Override
    public void fetchServiceAddress(String to, ServiceAddressCallback addressCallback) {
        addressCallback.onAddressResolved(getServerHost(to));
    }

    /**
     * A user's avatar from the server (a URL or file path is loaded as it is).
     */
    private RequestCreator avatarRequest(String user, boolean shouldCache, int placeHolder) {
        String source = user.contains("/") ? user
                : RequestManager.getAddress(this) + "get/user/avatar?username="
                + Uri.encode(user.contains("@") ? JidUtils.INSTANCE.parseLocalpart(user) : user);
        RequestCreator request = Picasso.with(this).load(source.startsWith("/") ? Uri.fromFile(new java.io.File(source)) : Uri.parse(source));
        if (placeHolder != 0) {
            request.placeholder(placeHolder).error(placeHolder);
        }
        if (!shouldCache) {
            request.memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE);
        }
        return request;
    }

    private static Callback avatarCallback(final DeviceUnregisterCallback callback) {
        return new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError() {
                callback.onFailure();
            }
        };
    }

    @Override
    public void loadAvatar(ImageView imageView, String user, boolean shouldCache, int placeHolder) {
        avatarRequest(user, shouldCache, placeHolder).into(imageView);
    }

    @Override
    public void loadAvatarWithSize(ImageView imageView, String user, boolean shouldCache, int placeHolder, int sizeParams) {
        avatarRequest(user, shouldCache, placeHolder).resize(sizeParams, sizeParams).centerCrop().into(imageView);
    }

    @Override
    public void loadAvatarWithCallback(ImageView imageView, String user, boolean shouldCache, int placeHolder,
                                       DeviceUnregisterCallback callback) {
        avatarRequest(user, shouldCache, placeHolder).into(imageView, avatarCallback(callback));
    }

    @Override
    public void loadAvatarWithSizeAndCallback(ImageView imageView, String user, boolean shouldCache, int placeHolder,
                                              int size, DeviceUnregisterCallback callback) {
        avatarRequest(user, shouldCache, placeHolder).resize(size, size).centerCrop().into(imageView, avatarCallback(callback));
    }

    /**
     * The chat directory: one entry per user the chat knows, by id, name and server.
     */
    @Override
    public void updateUsers(List<User> contacts) {
        synchronized (rooms) {
            rooms.clear();
            for (User user : contacts) {
                rooms.add(new Room(user.getId(), (user.getFirstName() + " " + user.getLastName()).trim(), user.getServerName()));
            }
        }
    }

    @Override
    public Room getRoomByName(String roomName) {
        synchronized (rooms) {
            for (Room room : rooms) {
                if (room.getName().equals(roomName)) {
                    return room;
                }
            }
        }
        return null;
    }

    @Override
    public Room getRoomByJid(String jid) {
        synchronized (rooms) {
            for (Room room : rooms) {
                if (room.getJid().equals(jid)) {
                    return room;
                }
            }
        }
        return null;
    }

    @Override
    public ArrayList<Room> getRoomsForServer(String server) {
        ArrayList<Room> found = new ArrayList<>();
        synchronized (rooms) {
            for (Room room : rooms) {
                if (room.getServer().equals(server)) {
                    found.add(room);
                }
            }
        }
        return found;
    }

    @Override
    public ArrayList<Room> getRoomsForDomain(String domain) {
        return getRoomsForServer(DomainManager.isLocalServer(this, DomainManager.getServerNameForDomain(this, domain))
                ? "" : DomainManager.getServerNameForDomain(this, domain));
    }

    @Override
    public ArrayList<Room> getContactsForServer(String server) {
        return getRoomsForServer(server);
    }

    @Override
    public ArrayList<Room> getContactsForDomain(String domain) {
        return getRoomsForDomain(domain);
    }

    /**
     * The folder name of the chat's files.
     */
    @Override
    public String getAppKey() {
        return getBrandName();
    }

    @Override
    public Map<String, Boolean> getFeatureFlags() {
        Map<String, Boolean> flags = new HashMap<>();
        flags.put("chat", isChatEnabled());
        flags.put("groupChat", isGroupChatEnabled());
        flags.put("fileTransfer", isFileTransferEnabled());
        flags.put("presence", isPresenceEnabled());
        flags.put("videoCall", isVideoCallEnabled());
        flags.put("conference", isConferenceEnabled());
        return flags;
    }

    /**
     * Push-to-talk, when the server licenses it to the user; null otherwise.
     */
    public PushToTalkManager getPushToTalkManager() {
        if (!AppSettings.isPttLicensed(this)) {
            return null;
        }
        if (pushToTalkManager == null) {
            pushToTalkManager = new PushToTalkManager(this);
        }
        return pushToTalkManager;
    }

    /**
     * The push-to-talk group the user talks in; "" without push-to-talk or before a group is
     * chosen.
     */
    public String getCurrentPttGroup() {
        PushToTalkManager manager = getPushToTalkManager();
        return manager == null ? "" : manager.getCurrentGroup();
    }
}

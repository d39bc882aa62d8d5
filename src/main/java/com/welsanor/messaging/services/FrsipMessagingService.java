/*
 * Base Android service that logs the user into the messaging backend over HTTP and then runs the
 * XMPP connection on its own handler thread. onStartCommand starts initializeLogin for a login
 * intent. A successful login stores the init info, broadcasts the result and starts XMPP. When the
 * connection logs in, onConnectAndLoginFinished sends presence, joins groups and loads unread
 * messages. On Android O and later, startMessagingService falls back to job 998 if the service
 * cannot be started. That job restarts the service with its JobParameters, and a delayed broadcast
 * later lets the job finish. Failover either follows the application's switch events by port index
 * or follows availability broadcasts between the primary and backup address.
 */
package com.welsanor.messaging.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.utilities.failover.LasServicesManager;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.network.LoginRequest;
import com.welsanor.messaging.network.NetworkConnectivityReceiver;
import com.welsanor.messaging.util.BlockingManager;
import com.welsanor.messaging.util.FileMigration;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.jobs.JoinGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.ChatMessageManager;
import unnamed.DeviceUtils;
import unnamed.Logger;
import unnamed.PostLoginTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class FrsipMessagingService extends Service implements FrsipApplication.AppLifecycleListener {

    /**
     * Added to XMPPConnectionRegistry in onCreate and removed in onDestroy, so connections created
     * while the service lives get this listener.
     */
    public Messaging.ConnectionListener messagingListener = new Messaging.ConnectionListener(this);
    public NotificationReceiver notificationReceiver;
    public final Handler mainHandler = new Handler();
    /**
     * Set in onStartCommand and cleared only by the login error callback and onDestroy. After a
     * successful login it stays true, so later login intents are ignored while this instance
     * lives.
     */
    public boolean loginInProgress = false;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service. It only
     * ever posts or removes jobFinishedRunnable.
     */
    public Handler jobHandler = new Handler();

    public NetworkConnectivityReceiver connectivityReceiver = new NetworkConnectivityReceiver();

    public MessagesReceiver messagesReceiver = new MessagesReceiver();

    /**
     * Contact array taken from the login response. Non-null means onConnectAndLoginFinished parses
     * unread messages from it; null means messages are fetched instead.
     */
    public JSONArray pendingContacts = null;

    public String primaryAddress;
    public String backupAddress;
    public LinkedList<String> ports;
    public boolean backupMode = false;
    /**
     * -1 matches no switch event index, so the first event with any real index is applied.
     */
    public int serverIndex = -1;
    /** The failover switch listener added on the application's manager, removed at destroy. */
    private LasServicesManager.SwitchListener switchListener;

    /**
     * Set from the start intent's extra; reset to null in onConnectAndLoginFinished once the
     * finished broadcast has been posted.
     */
    public JobParameters jobParameters = null;

    /**
     * Created in onCreate. It sends the broadcast that FrsipMessagingJobService's receiver waits
     * on before it calls jobFinished.
     */
    public Runnable jobFinishedRunnable;

    /**
     * Does nothing when there is neither a backup address nor any port. With ports, each switch
     * event index selects the port at that position in the converted list. With only a backup
     * address, availability broadcasts toggle backup mode instead. Needs ports, which onCreate
     * loads first.
     */
    private void setupConnectionSwitching() {
        if (Profile.getBackupAddress(this).isEmpty() && ports.size() == 0) {
            return;
        }

        if (!ports.isEmpty()) {
            ArrayList<Integer> portsList = new ArrayList<>();
            for (int i = 0; i < ports.size(); ++i) {
                // Each port goes through buildPortSuffix and Integer.parseInt, so a suffix that is
                // not all digits throws NumberFormatException here.
                portsList.add(Integer.parseInt(FrsipApplication.buildPortSuffix(ports.get(i))));
            }
            ((FrsipApplication)getApplication()).getLasServicesManager().getSwitchEvents().addSwitchListener(switchListener = (e) -> {
                // A repeated event for the index already in use returns early, so no needless
                // reconnect happens.
                if (e.getIndex() == serverIndex) {
                    Logger.info("IM-LasServicesManager: Ignoring switch to index %s", serverIndex);
                    return;
                }

                serverIndex = e.getIndex();
                // An index at or past the number of ports makes get throw
                // IndexOutOfBoundsException. For example, with two ports, index 1 selects the
                // second one.
                int newPort = portsList.get(serverIndex);
                Logger.info("IM-LasServicesManager: Switching to index " + serverIndex + ", port = " + newPort);
                switchXmppServer(newPort + "");
            });
        } else {
            LocalBroadcastManager.getInstance(this).registerReceiver(availabilityReceiver,
                    new IntentFilter(BROADCAST_AVAILABILITY_UPDATE));
        }
    }

    /**
     * Builds the same login intent that onStartCommand expects, with the credentials taken from
     * Profile. Before Android O it just starts the service.
     */
    public static void startMessagingService(Context context,
                                             Class<? extends FrsipMessagingService> messagingServiceClass,
                                             Class<? extends FrsipMessagingJobService> jobServiceClass) {
        Intent intent = new Intent(context, messagingServiceClass);
        intent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
        intent.putExtra("com.welsanor.messaging.services.MessagingService.username", Profile.getUsername(context));
        intent.putExtra("com.welsanor.messaging.services.MessagingService.password", Profile.getPassword(context));
        intent.putExtra("com.welsanor.messaging.services.MessagingService.address", Profile.getAddress(context));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // From Android O on, startService throws IllegalStateException while the app is in
                // the background, which sends control to the job fallback below.
                context.startService(intent);
                Logger.info("Successfully ran service");
            } catch (IllegalStateException e) {
                Logger.info("scheduling job");
                ComponentName componentName = new ComponentName(context, jobServiceClass);
                // The id 998 is the same one onCreate cancels, so a pending job is dropped once
                // the service actually starts.
                JobInfo.Builder builder = new JobInfo.Builder(998, componentName);

                // 300000 ms is five minutes: the job runs by then even if the network requirement
                // is not met. setPersisted keeps the job across reboots.
                builder.setOverrideDeadline(300000);
                builder.setPersisted(true);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(builder.build());
                Logger.info("Successfully ran service in the background");
            }
        } else {
            context.startService(intent);
        }
    }

    private static final String BROADCAST_AVAILABILITY_UPDATE = "BROADCAST_AVAILABILITY_UPDATE";
    private static final String EXTRA_AVAILABILITY = "EXTRA_AVAILABILITY";
    public final BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BROADCAST_AVAILABILITY_UPDATE)) {
                // A missing extra counts as available, which leaves or puts the service out of
                // backup mode.
                boolean available = intent.getBooleanExtra(EXTRA_AVAILABILITY, true);
                setBackupMode(!available);
            }
        }
    };

    /**
     * Repeats setupConnectionSwitching's checks, so only the receiver that was registered there
     * gets unregistered.
     */
    private void unregisterAvailabilityReceiver() {
        if (Profile.getBackupAddress(this).isEmpty() && ports.size() == 0) {
            return;
        }

        if (!ports.isEmpty()) {
            // LAS switch event. Do nothing
        } else {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(availabilityReceiver);
        }
    }

    @Override
    public void onBackground() {
        Logger.info("App in background");
    }

    @Override
    public void onForeground() {
        Logger.info("App in foreground");
        if (AppSettings.isAnyPushAvailable(this))
            return;
    }

    public abstract void onXmppLoggedIn();

    public abstract void onMessageNotification();

    public class MessagesReceiver extends BroadcastReceiver {

        public MessagesReceiver() {
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.welsanor.messaging.common.Messaging.GET_MESSAGES_BROADCAST")) {
                    // Ignored.
                }
            }
        }
    }

    public class NotificationReceiver extends BroadcastReceiver {

        public NotificationReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (intent.getAction().equals("com.welsanor.messages.show.message.notification")) {
                    onMessageNotification();
                }
            }
        }
    }

    /**
     * Builds unread counts and message lists from pendingContacts, then hands them to Messaging
     * and ChatMessageManager. Contacts without "message" are skipped. For an unread value of "3"
     * from contact "u1" on this device's own server, the map gets key "u1@" with value 2, and that
     * message is marked isRead "0".
     */
    public final void parseContactMessages() {
        try {
            Logger.info("Not calling getMessages(). Parsing messages from contact array: %s", this.pendingContacts.toString());
            JSONArray privateContactMessages = new JSONArray();
            JSONArray groupContactMessages = new JSONArray();
            Map<String, Integer> unreadCountInfoMap = new HashMap();
            boolean finishPreMessage = true;
            for (int i = 0; i < this.pendingContacts.length(); i++) {
                JSONObject currentContact = this.pendingContacts.optJSONObject(i);
                boolean groupchat = currentContact.has("groupchat") && currentContact.optBoolean("groupchat");
                if (currentContact.has("message")) {
                    String s = currentContact.optString("unread");
                    // An empty or missing unread value counts as zero. Any other text that is not
                    // an int makes parseInt throw NumberFormatException, which the JSONException
                    // handler does not catch.
                    if (s.isEmpty()) {
                        s = "0";
                    }
                    int unreadCount = Integer.parseInt(s);
                    if (unreadCount > 0) {
                        String addr = currentContact.optString("contact");
                        String serverName = currentContact.optString("serverName");
                        Logger.info("My servername: %s, from %s@%s, unreadCount %d", DomainManager.getServerName(this), addr, serverName, Integer.valueOf(unreadCount));
                        // The server name is blanked when it matches the own server, ignoring
                        // case, so local contacts are keyed as "addr@".
                        if (serverName.equalsIgnoreCase(DomainManager.getServerName(this))) {
                            serverName = "";
                        }
                        unreadCountInfoMap.put(addr + "@" + serverName, Integer.valueOf(unreadCount - 1));
                        finishPreMessage = false;
                    }
                    // A JSONArray message is logged and skipped, but its unread count is still
                    // recorded above.
                    if ((currentContact.get("message") instanceof JSONObject)) {
                        JSONObject singleJson = currentContact.getJSONObject("message");
                        if (singleJson != null) {
                            singleJson.put("isRead", finishPreMessage ? "1" : "0");
                            if (groupchat) {
                                groupContactMessages.put(singleJson);
                            } else {
                                privateContactMessages.put(singleJson);
                            }
                        }
                    } else {
                        Logger.warn("message is JSONArray not JSONObject. Not handling for now.");
                    }
                }
                // Resets the flag so each contact starts as read; only a positive unread count for
                // that same contact marks it unread.
                finishPreMessage = true;
            }
            Messaging.getInstance().setUnreadCounts(this, unreadCountInfoMap, DomainManager.getServerName(this));
            ChatMessageManager messageManager = ChatMessageManager.getInstance(this);
            messageManager.processIncomingMessages(privateContactMessages, false);
            messageManager.processIncomingMessages(groupContactMessages, true);
            // Cleared only after both lists are processed. If parsing fails, the array stays set.
            this.pendingContacts = null;
        } catch (JSONException e) {
            Logger.info("Error parsing mContactJsonArray. " + e.getMessage());
        }
    }

    /**
     * Utility method for subservices to generate key for inserting login info JSON object as shared
     * pref.
     */
    public String getInitInfoKey() {
        // For username "u1" and domain "d1", the key is "pref.key.init.info:u1:d1". onCreate
        // checks for this key and onConnectAndLoginFinished reads it.
        return "pref.key.init.info:" + Profile.getUsername(this) + ":" + Profile.getDomain(this);
    }

    /**
     * Sends the HTTP login request and answers with the "im.login.finished" local broadcast. On
     * success it also stores the init info, loads it and starts XMPP.
     */
    public final void initializeLogin(final String username, final String password, final String address) {
        LoginRequest.send(this, username, password, address,
                new LoginRequest.Callback() {
                    @Override
                    public void onError(VolleyError volleyError) {
                        // Cleared so a later login intent can start a new attempt.
                        loginInProgress = false;
                        Intent response = new Intent("com.welsanor.messages.msg.im.login.finished");
                        if (volleyError != null && volleyError.networkResponse != null) {
                            if (volleyError.networkResponse.statusCode == 503) {
                                response.putExtra("com.welsanor.messages.msg.im.login.finished.result", false);
                            } else {
                                response.putExtra("com.welsanor.messages.msg.im.login.finished.result", false);
                            }
                        } else {
                            response.putExtra("com.welsanor.messages.msg.im.login.finished.result", false);
                        }
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(response);
                    }

                    @Override
                    public void onSuccess(JSONObject jSONObject) {
                        try {
                            Intent intent = new Intent("com.welsanor.messages.msg.im.login.finished");
                            Logger.warn("initializeLogin response = %s", jSONObject.toString());

                            Logger.debug("Saving init info");
                            String key = getInitInfoKey();
                            Logger.debug("key: " + key);
                            // Stored before XMPP starts, so a recreated service can start XMPP in
                            // onCreate and reload init info without a new login.
                            PreferenceManager.getDefaultSharedPreferences(FrsipMessagingService.this).edit()
                                    .putString(key, jSONObject.toString()).apply();
                            Messaging.getInstance().loadInitInfo(getApplicationContext(), jSONObject, address);
                            new Thread(new PostLoginTask(getApplicationContext())).start();
                            intent.putExtra("com.welsanor.messages.msg.im.login.finished.result", true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);


                            // A new handler thread is started on each successful login, and the
                            // XMPP connection works on its looper.
                            HandlerThread thread = new HandlerThread("MessagingService[ServiceHandlerThread]");
                            thread.start();
                            XmppConnectionUtils.getInstance(FrsipMessagingService.this).start(thread.getLooper());
                            if (jSONObject.has("contact")) {
                                // Left for onConnectAndLoginFinished to consume once the XMPP
                                // login completes.
                                pendingContacts = jSONObject.getJSONArray("contact");
                            }
                        } catch (JSONException e) {
                            // Sends the failure broadcast and clears loginInProgress.
                            onError(null);
                            Logger.warn("initializeLogin failure = %s", e.getMessage());
                        }
                    }
                });
    }

    /**
     * Called after the XMPP connection has connected and logged in.
     */
    public void onConnectAndLoginFinished() {
        Logger.debug("onConnectAndLoginFinished");
        // Does nothing at all unless autostart is enabled.
        if (AppSettings.isAutostartEnabled(this)) {
            // The subclass hook runs before the null connection check, so it is called even when
            // the connection is missing.
            onXmppLoggedIn();

            XMPPConnection connection = Messaging.getConnection(this);
            if (connection == null) {
                Logger.warn("fake onConnectAndLoginFinished with null connection");
                return;
            }

            try {
                // If presence cannot be sent because the connection dropped or the thread was
                // interrupted, the error is printed and setup goes on.
                connection.sendStanza(new Presence(Presence.Type.available));
            } catch (SmackException.NotConnectedException | InterruptedException e) {
                e.printStackTrace();
            }

            // init messaging service
            if (Messaging.getInstance().getInitInfo() == null) {
                String key = getInitInfoKey();
                Logger.debug("will use key \"" + key + "\" to fetch init info from shared preference");
                String serializedInitInfo = PreferenceManager.getDefaultSharedPreferences(FrsipMessagingService.this).getString(key, null);
                if (serializedInitInfo != null) {
                    try {
                        JSONObject initInfo = new JSONObject(serializedInitInfo);
                        Messaging.getInstance().loadInitInfo(FrsipMessagingService.this, initInfo, Profile.getAddress(FrsipMessagingService.this));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.warn("WARNING: null init info JSON. May lead to MultiUserChat join error");
                }
            }

            JoinGroup.start(this, null);

            if (DeviceUtils.isBlockingSupported(this)) {
                BlockingManager.Companion.getInstance(this).refresh();
            }

            // Unread messages from the login response take priority; without them, messages are
            // fetched from the server.
            if (pendingContacts != null) {
                Logger.info("getMessagesFromInitialize");
                parseContactMessages();
            } else {
                Messaging.getInstance().fetchMessages(this);
            }
            if (this.jobParameters != null) {
                // A job-started run lets the job finish 15000 ms (15 s) after login. Clearing
                // jobParameters stops later reconnects from posting the broadcast again.
                // onStartCommand removes a still-pending post when a new job start arrives.
                jobHandler.postDelayed(jobFinishedRunnable, 15000);
                this.jobParameters = null;
            }
            AppSettings.sendLocalBroadcast(this, "com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED", null);
            Messaging.getInstance().onConnected(this, DomainManager.getServerName(this));
        }
    }

    /**
     * The address comes from backupMode: backupAddress when it is set, primaryAddress otherwise.
     * An empty port falls back to buildPortSuffix(""). Host and port are saved before
     * reconnecting, so the reconnect uses them.
     */
    public final void switchXmppServer(String port) {
        Logger.info("IM-CasServicesManager: current xmpp address = %s", XmppConnectionUtils.getHost(this));
        Logger.info("IM-CasServicesManager: current xmpp port = %s", XmppConnectionUtils.getPort(this));
        String switchToAddress = primaryAddress;
        if (backupMode) {
            switchToAddress = backupAddress;
        }

        if (port.isEmpty()) {
            // use default port
            port = FrsipApplication.buildPortSuffix("");
        }

        // update setting
        XmppConnectionUtils.setHost(switchToAddress, FrsipMessagingService.this);
        XmppConnectionUtils.setPort(FrsipMessagingService.this, port);

        // The reconnect runs on a new thread, so the caller, a receiver or switch listener, is not
        // blocked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                XmppConnectionUtils.getInstance(FrsipMessagingService.this).reconnect();
                Logger.info("IM-CasServicesManager: IM switched to " + XmppConnectionUtils.getHost(FrsipMessagingService.this) + ":" + XmppConnectionUtils.getPort(FrsipMessagingService.this) + " successfully");
            }
        }).start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("Creating service..");
        // The profile's addresses and ports are read once here; failover later uses these copies.
        primaryAddress = Profile.getAddress(this);
        backupAddress = Profile.getBackupAddress(this);
        ports = Profile.getPorts(this);
        ((MessagingApplication) getApplication()).setMessagingService(this);

        FileMigration.migrate(this);
        XMPPConnectionRegistry.addConnectionCreationListener(messagingListener);

        if (AppSettings.isAutostartEnabled(this)) {
            backupMode = false;
            // set xmpp host and port

            XmppConnectionUtils.setHost(Profile.getAddress(this), this);
            // Uses the first configured port, or the default suffix when the profile has none.
            XmppConnectionUtils.setPort(this, FrsipApplication.buildPortSuffix(Profile.hasPorts(this) ? (String) Profile.getPorts(this).get(0) : ""));
            Logger.info("Set XMPP host: %s, XMPP port: %s", XmppConnectionUtils.getHost(this), XmppConnectionUtils.getPort(this));
            // XMPP starts here only if an earlier login stored init info. Otherwise it waits for
            // initializeLogin to start it.
            if (PreferenceManager.getDefaultSharedPreferences(this).contains(getInitInfoKey())) {
                HandlerThread thread = new HandlerThread("MessagingService[ServiceHandlerThread]");
                thread.start();
                XmppConnectionUtils.getInstance(this).start(thread.getLooper());
            }
        }
        this.notificationReceiver = new NotificationReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationReceiver,
                new IntentFilter("com.welsanor.messages.show.message.notification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.messagesReceiver,
                new IntentFilter("com.welsanor.messaging.common.Messaging.GET_MESSAGES_BROADCAST"));

        jobFinishedRunnable = new Runnable() {
            @Override
            public void run() {
                AppSettings.sendLocalBroadcast(FrsipMessagingService.this, "com.welsanor.messaging.services.FrsipMessagingJobService.MESSAGING_JOB_SERVICE_FINISHED", null);
            }
        };
        // Runs after ports is loaded at the top of onCreate, which both of its branches need.
        setupConnectionSwitching();

        registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        ((MessagingApplication) getApplication()).addLifecycleListener(this);
        // The service is running now, so a queued fallback job 998 from startMessagingService is
        // no longer needed.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JobScheduler.class);
        if (jobScheduler != null) {
            jobScheduler.cancel(998);
            Logger.info("Messaging job service cancelled.");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.verbose("onDestroy() for MessagingService");
        ((MessagingApplication) getApplication()).setMessagingService(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationReceiver);
        XMPPConnectionRegistry.removeConnectionCreationListener(messagingListener);
        // If the ResendManager is still sending, the connection is left up for it to stop, but
        // release is still called.
        boolean canStopXmpp = !XmppConnectionUtils.getInstance(this).getResendManager().isSending();
        if (canStopXmpp) {
            Logger.info("Stopping XMPP connection");
            XmppConnectionUtils.getInstance(this).stop();
        } else {
            Logger.info("Won't stop XMPP. Still sending messages. Will let ResendManager stop the connection");
        }
        XmppConnectionUtils.getInstance(this).release();
        unregisterReceiver(this.connectivityReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.messagesReceiver);
        loginInProgress = false;
        unregisterAvailabilityReceiver();
        ((FrsipApplication) getApplication()).getLasServicesManager().getSwitchEvents().removeSwitchListener(switchListener);
        ((MessagingApplication) getApplication()).removeLifecycleListener(this);
    }

    /**
     * A stop action only stops the service. On Android O and later, a job-started intent carries
     * JobParameters, and any pending finished broadcast from an earlier run is removed. A login
     * action starts initializeLogin unless one is already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("Service created");
        Messaging.initialize(FrsipMessagingService.this);
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("com.welsanor.messaging.services.MessagingService.initialize.login.INTENT_STOP")) {
                stopSelf();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    this.jobParameters = intent.getParcelableExtra("com.welsanor.messaging.services.MessagingService.INTENT_EXTRA_JOB_SERVICE");
                    if (this.jobParameters != null) {
                        jobHandler.removeCallbacks(jobFinishedRunnable);
                    }
                }
                if (intent.getAction().equals("com.welsanor.messaging.services.MessagingService.initialize.login") && !this.loginInProgress) {
                    this.loginInProgress = true;
                    initializeLogin(
                            intent.getStringExtra("com.welsanor.messaging.services.MessagingService.username"),
                            intent.getStringExtra("com.welsanor.messaging.services.MessagingService.password"),
                            intent.getStringExtra("com.welsanor.messaging.services.MessagingService.address"));
                }
            }
        }
        // START_STICKY, used when no push is available, lets the system recreate the service and
        // call this again with a null intent.
        return AppSettings.isAnyPushAvailable(this) ? Service.START_NOT_STICKY : Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // If the user is not logged out, the intent carries the login action and credentials;
        // otherwise it has no action and only initializes Messaging.
        Intent intent = new Intent(this.getApplicationContext(), getClass());
        if (!Profile.isLoggedOut(this)) {
            intent.setAction("com.welsanor.messaging.services.MessagingService.initialize.login");
            intent.putExtra("com.welsanor.messaging.services.MessagingService.username", Profile.getUsername(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.password", Profile.getPassword(this));
            intent.putExtra("com.welsanor.messaging.services.MessagingService.address", Profile.getAddress(this));
        }
        // Request code 1 with FLAG_ONE_SHOT means the PendingIntent can fire only once.
        PendingIntent pendingIntent = PendingIntent.getService(this, 1, intent, AppSettings.withImmutableFlag(PendingIntent.FLAG_ONE_SHOT));
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Restarts the service 2000 ms after the task is removed, waking the device if needed.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 2000, pendingIntent);
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Called with the inverse of availability. Returns early when the mode is unchanged, so
     * repeated broadcasts do not reconnect. A change reconnects on the default port.
     */
    public final void setBackupMode(boolean backupMode) {
        Logger.info("IM-CasServicesManager: IM trying to switch to backup mode = %s", backupMode);
        if (this.backupMode == backupMode) {
            // do nothing
            return;
        }
        this.backupMode = backupMode;
        switchXmppServer("");
    }
}

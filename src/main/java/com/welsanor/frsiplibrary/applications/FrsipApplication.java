/*
 * Base Application class that wires process-wide startup, sign-out, device registration and
 * failover for the app that extends it. onCreate configures device features from the subclass's
 * abstract flags, sets up settings, loggers and the sign-out receiver, then migrates old
 * preference keys. Process lifecycle events then start or stop the CAS and LAS failover managers
 * and the availability receiver, and forward each event to the registered listeners. Sign-out
 * cancels pending work and then either unregisters the device, whose outcome goes out as a local
 * broadcast, or clears local request and API state at once. The HTTPS address kept by
 * RequestManager is shared state that foreground, availability updates, failover switching and
 * sign-out each rewrite.
 */
package com.welsanor.frsiplibrary.applications;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.welsanor.frsiplibrary.R;
import com.welsanor.frsiplibrary.fcm.FirebaseHelper;
import com.welsanor.frsiplibrary.jobservices.RefreshTokenWorker;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.frsiplibrary.network.ApiClient;
import com.welsanor.frsiplibrary.network.DeviceRegistrationRequest;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.frsiplibrary.utilities.failover.CasServicesManager;
import com.welsanor.frsiplibrary.utilities.failover.LasServicesManager;
import com.facebook.stetho.Stetho;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.ApplicationComponent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import unnamed.RequestManager;
import unnamed.ApplicationLogTree;
import unnamed.AppSettings;
import unnamed.ProfileDatabase;
import unnamed.FeatureFlags2;
import unnamed.DeviceUtils;

public abstract class FrsipApplication extends Application
        implements FrsipRequest.Callbacks.TokenExpiredListener, ApplicationComponent, LifecycleObserver {


    /**
     * Set from the singletons in onCreate; stays null until then, so failover start or stop before
     * onCreate would fail.
     */
    public CasServicesManager casServicesManager;
    public LasServicesManager lasServicesManager;
    /**
     * Port used by buildPortSuffix when it is given an empty port string; public and static, so
     * one change affects every caller.
     */
    public static int defaultPort = 5222;
    /**
     * Filled from the isTablet boolean resource in onCreate; reads before that return false.
     */
    public boolean isTablet = false;
    /**
     * Plain list with no duplicate check: a listener added twice is called twice per event, and
     * each remove drops only one occurrence.
     */
    public ArrayList<AppLifecycleListener> lifecycleListeners = new ArrayList<>();
    /**
     * Created and registered in onCreate and unregistered in onTerminate, so that pair must stay
     * matched.
     */
    public AutomaticSignOutReceiver automaticSignOutReceiver;



    /**
     * Shows the same token-expired toast as AutomaticSignOutReceiver and then hands over to the
     * subclass's automaticSignOut.
     */
    @Override
    public void onTokenExpired() {
        Toast.makeText(FrsipApplication.this, R.string.token_has_expired, Toast.LENGTH_LONG).show();
        FrsipApplication.this.automaticSignOut();
    }

    @Override
    @SuppressLint("LogNotTimber")
    public void attachBaseContext(Context context) {
        // The base context must be attached before MultiDex can install its extra dex files, so
        // super comes first.
        super.attachBaseContext(context);
        MultiDex.install(this);
        android.util.Log.d(getClass().getSimpleName(), "MultiDex installed");
    }

    /**
     * Local receiver that turns the automatic sign-out broadcast into a toast plus the subclass's
     * automaticSignOut, the same path as onTokenExpired.
     */
    public class AutomaticSignOutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("Automatic signout broadcast received");
            // The action is checked even though the filter names it, so another action never
            // triggers sign-out; a null action would throw here.
            if (intent.getAction().equals("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST")) {
                Toast.makeText(context, R.string.token_has_expired, Toast.LENGTH_LONG).show();
                Logger.debug("automaticSignout() executing");
                FrsipApplication.this.automaticSignOut();
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when status of App lifecycle
     */
    public interface AppLifecycleListener {
        /**
         * Called once per process ON_START, after failover services have been started when
         * enabled.
         */
        void onForeground();
        /**
         * Called once per process ON_STOP, after failover services have been stopped when enabled.
         */
        void onBackground();
    }
    public boolean isTablet() {
        return isTablet;
    }

    /**
     * Runs once per install: the flag written at the end stops later calls. Each old key shape
     * listed below is rewritten to a key holding the user's full address, and the new entries are
     * written next to the old ones.
     */
    public final void migrateSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasMigrated = preferences.getBoolean("FrsipApplication.MIGRATED_TO_UNIQUE_PROFILE", false);
        if (!hasMigrated) {
            Map<String, String> prefsToMigrate = new HashMap<>();
            Map<String, ?> allEntries = preferences.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                String key = entry.getKey();
                // Message keys look like user@localhost_..._groupMsg. For example,
                // "u1@localhost_groupMsg" yields user "u1" and suffix "_groupMsg", and becomes
                // "u1@d1_groupMsg" if the profile for u1 has domain d1.
                if ((key.contains("_groupMsg") || key.contains("_normalMsg")) &&
                        key.contains("localhost")) {
                    String user = key.substring(0, key.indexOf("_"))
                            .replace("@localhost", "");
                    String postfix = key.substring(key.lastIndexOf("_"));
                    Log.d("SHAREDPREFS_KEY", "user = " + user + ", suffix = " + postfix);
                    // If no stored profile has this username, findFullAddress returns "", so the
                    // new key is only the suffix.
                    prefsToMigrate.put(findFullAddress(user) + postfix, entry.getValue().toString());
                } else if (key.contains("com.welsanor.messaging.messaging.pref.token:")
                        && !key.contains("@")) {
                    String user = key.substring(key.indexOf(":") + 1);
                    String prefix = key.substring(0, key.indexOf(":") + 1);
                    Log.d("SHAREDPREFS_KEY", "user = " + user + ", prefix = " + prefix);
                    prefsToMigrate.put(prefix + findFullAddress(user), entry.getValue().toString());
                } else if (key.contains("com.welsanor.frsiplibrary.network.PREF_PROFILE_ADDRESS")
                        && !key.contains("@")) {
                    String user = key.substring(key.indexOf(":") + 1);
                    String prefix = key.substring(0, key.indexOf(":") + 1);
                    Log.d("SHAREDPREFS_KEY", "user = " + user + ", prefix = " + prefix);
                    prefsToMigrate.put(prefix + findFullAddress(user), entry.getValue().toString());
                } else if (key.contains("com.welsanor.key.voicemail.count")) {
                    String user = key.substring(0, key.indexOf("com"));
                    String prefix = key.substring(key.indexOf("com"));
                    Log.d("SHAREDPREFS_KEY", "user = " + user + ", prefix = " + prefix);
                    prefsToMigrate.put(findFullAddress(user) + prefix, entry.getValue().toString());
                }
            }
            SharedPreferences.Editor editor = preferences.edit();
            for (Map.Entry<String, String> entry : prefsToMigrate.entrySet()) {
                // Every value was turned into a string above; only voicemail counts are parsed
                // back and stored as ints, and a non-numeric value would throw
                // NumberFormatException here.
                if (entry.getKey().contains("com.welsanor.key.voicemail.count")) {
                    editor.putInt(entry.getKey(), Integer.parseInt(entry.getValue()));
                } else {
                    editor.putString(entry.getKey(), entry.getValue());
                }
            }
            // The flag goes into the same editor as the migrated keys, so the flag and the new
            // entries are written together. apply() writes them in the background.
            editor.putBoolean("FrsipApplication.MIGRATED_TO_UNIQUE_PROFILE", true);
            editor.apply();
        }
    }

    /**
     * Register availability receiver
     */
    public void registerAvailabilityReceiver() {
        // With no backup address there is nothing to fail over to, so no receiver is registered;
        // unregisterAvailabilityReceiver skips on the same test.
        if (Profile.getBackupAddress(this).isEmpty()) return;
        LocalBroadcastManager.getInstance(this).registerReceiver(availabilityReceiver
                        , new IntentFilter("BROADCAST_AVAILABILITY_UPDATE"));
    }

    /**
     * Switches the HTTPS target between primary and backup as availability reports arrive while
     * the app is in the foreground.
     */
    public final BroadcastReceiver availabilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BROADCAST_AVAILABILITY_UPDATE")) {
                // A missing extra counts as available, so the primary address is chosen.
                boolean isAvailable = intent.getBooleanExtra("EXTRA_AVAILABILITY", true);
                updateCasAddress(FrsipApplication.this,
                        isAvailable ? Profile.getPrimaryAddress(FrsipApplication.this)
                                : Profile.getBackupAddress(FrsipApplication.this));
            }
        }
    };

    public void removeLifecycleListener(AppLifecycleListener lifecycleListener) {
        lifecycleListeners.remove(lifecycleListener);
    }

    /**
     * Static entry point that lets code holding only the application instance reach
     * switchCasAddress.
     */
    public static void updateCasAddress(final FrsipApplication frsipApplication, String domain) {
        frsipApplication.switchCasAddress(domain);
    }

    /**
     * Broadcasts the logout status
     */
    public static void broadcastLogoutStatus(final FrsipApplication frsipApplication,
                                             final Context context,
                                             boolean boolRegisterSuccess,
                                             SignOutType currentSignOutType) {
        frsipApplication.sendLogoutStatusBroadcast(context, boolRegisterSuccess, currentSignOutType);
    }

    /**
     * Uses the same action as the loader broadcast sent by unregisterDevice; receivers tell them
     * apart by which extras are present. The sign-out type goes in as a Serializable extra.
     */
    public final void sendLogoutStatusBroadcast(Context context, boolean boolRegisterSuccess, SignOutType currentSignOutType) {
        Logger.debug("sending LogoutStatusBroadcast");
        Intent intent = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST");
        intent.putExtra("com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_TYPE", currentSignOutType);
        intent.putExtra("com.welsanor.frsiplibrary.application.frsipapplication.KEY_LOGOUT_STATUS", boolRegisterSuccess);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Starts FCM registration only when all three hold: the profile is not registered, the splash
     * screen reports ready, and the API client's registration status is anything but 1.
     */
    public void checkAndRegisterDevice() {
        Logger.debug("checkAndRegisterDevice");
        final Context context = FrsipApplication.this;

        if (!Profile.isDeviceRegistered(context)) {
            if (isSplashActivityReady() && ApiClient.getDeviceRegistrationStatus(context) != 1) {
                Logger.debug("checkAndRegisterDevice fcm");
                FirebaseHelper.enableFcm();
                FirebaseHelper.fetchPushToken(context, true, null);
            }
        }
    }

    /**
     * Tells listeners to show a loader first, then sends the unregister request. Success and
     * failure both end in a logout-status broadcast carrying the same sign-out type, so listeners
     * always get a result once the request calls back.
     */
    public final void unregisterDevice(final SignOutType signOutType) {

        Intent intent = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.UNREGISTER_DEVICE_BROADCAST");
        intent.putExtra("com.welsanor.frsiplibrary.application.frsipapplication.KEY_SHOW_LOADER", true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        DeviceRegistrationRequest.unregisterDevice(FrsipApplication.this, Profile.getDeviceId(FrsipApplication.this),
                FrsipApplication.this, new DeviceRegistrationRequest.UnregisterCallback() {
                    @Override
                    public void onFailure(String message) {
                        FrsipApplication.broadcastLogoutStatus(FrsipApplication.this, FrsipApplication.this, false, signOutType);
                    }

                    @Override
                    public void onSuccess() {
                        FrsipApplication.broadcastLogoutStatus(FrsipApplication.this, FrsipApplication.this, true, signOutType);
                    }
                });
    }

    /**
     * Passed through unregisterDevice into the logout-status broadcast so the receiver knows which
     * kind of sign-out finished.
     */
    public enum SignOutType {
        NORMAL,
        WIPE_OUT,
        EXIT
    }

    public final void initLoggers() {
        // The debug tree and the application log tree are both planted, so each log call reaches
        // both.
        Logger.plant(new Logger.DebugTree()); // this is similar to Timber.plant(new Timber.DebugTree());
        Logger.plant(new ApplicationLogTree(this));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Logger.debug("=========================App is terminated=========================");
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(FrsipApplication.this).unregisterReceiver(automaticSignOutReceiver);
        if (AppSettings.isFailoverEnabled(this)){
            stopFailoverServices();
        }
    }

    /**
     * Process-wide ON_STOP from ProcessLifecycleOwner, which fires when the last activity stops
     * rather than per activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Logger.debug("***************************App in background*****************************");
        // Settings are refreshed before the failover check, so the decision uses the current flag.
        AppSettings.refreshFailoverSettings(this);
        if (AppSettings.isFailoverEnabled(this)){
            stopFailoverServices();
            unregisterAvailabilityReceiver();
        }
        for (AppLifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.onBackground();
        }
    }

    /**
     * Process-wide ON_START. The HTTPS address is reset to the primary each time, so a backup
     * chosen during the last session does not carry over.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Logger.debug("***************************App in foreground***************************");

        // A port of -1 means none is stored. For example, primary "h1" with port 8443 becomes
        // "h1:8443", and with -1 it stays "h1".
        if (Profile.getPort(this) != -1) {
            RequestManager.setHttpsAddress(this, Profile.getPrimaryAddress(this) + ":" + Profile.getPort(this));
        } else {
            RequestManager.setHttpsAddress(this, Profile.getPrimaryAddress(this));
        }

        if (AppSettings.refreshFailoverSettings(this)) {
            AppSettings.isFailoverEnabled(FrsipApplication.this);
        }
        // Failover services and the availability receiver start together; onAppBackgrounded stops
        // and unregisters them as a pair.
        if (AppSettings.isFailoverEnabled(FrsipApplication.this)) {
            startFailoverServices();
            registerAvailabilityReceiver();
        }
        for (AppLifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.onForeground();
        }
    }

    @Override
    public void onCreate() {
        Logger.debug("=========================App is opened=========================");
        // Runs before super.onCreate and calls the subclass's feature and brand methods, so those
        // must answer without state the subclass sets up later in its own onCreate.
        DeviceUtils.INSTANCE.configure(
                this,
                isPresenceEnabled(),
                isVoicemailEnabled(),
                isChatEnabled(),
                isFileTransferEnabled(),
                isTransferEnabled(),
                isCallHistoryEnabled(),
                isScreenShareEnabled(),
                isPushEnabled(),
                isContactsSyncEnabled(),
                isAutoAnswerEnabled(),
                isGroupChatEnabled(),
                isSecureCallEnabled(),
                isDndEnabled(),
                getBrandName(),
                getBuildFlavor(),
                isVideoCallEnabled(),
                isConferenceEnabled()

        );
        super.onCreate();
        // The managers must be set before the lifecycle observer is added, because ON_START calls
        // startFailoverServices, which uses them.
        casServicesManager = CasServicesManager.getInstance();
        lasServicesManager = LasServicesManager.getInstance();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        // Settings are initialized and given defaults before loggers and the migration, which come
        // later and may read them.
        AppSettings.initialize(FrsipApplication.this);
        AppSettings.loadDefaults(this);
        initLoggers();
        Stetho.initializeWithDefaults(this);
        isTablet = getResources().getBoolean(R.bool.isTablet);

        automaticSignOutReceiver = new AutomaticSignOutReceiver();
        IntentFilter automaticSignoutFilter = new IntentFilter("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(automaticSignOutReceiver, automaticSignoutFilter);

        // Runs last, after the profile store can be reached, because findFullAddress reads
        // ProfileDatabase.
        migrateSharedPreferences();
    }

    public void addLifecycleListener(AppLifecycleListener lifecycleListener) {
        lifecycleListeners.add(lifecycleListener);
    }

    /**
     * Starts the failover services.
     */
    public void startServices2() {
        startFailoverServices();
    }

    /**
     * Pending requests and the token refresh worker are cancelled in every case. When the device
     * is unregistered, this method returns at that point, so the cache clear, API and FCM reset,
     * feature-flag disable, default address and failover stop below are not run here.
     */
    public void signOut(boolean shouldUnregisterDevice, SignOutType signOutType) {
        Logger.debug("signOut: shouldUnregisterDevice: %s", shouldUnregisterDevice);
        Logger.debug("signOut: signOutType: %s", signOutType);

        RequestManager.getInstance(this)
                .cancelAllRequests();
        RefreshTokenWorker.cancel(this);

        if (shouldUnregisterDevice) {
            Logger.debug("signOut: unregisterDevice : %s", signOutType);
            unregisterDevice(signOutType);
            return;
        }

        RequestManager.getInstance(this).clearCache();
        ApiClient.clear(this);
        FirebaseHelper.disableFcm();
        FeatureFlags2.INSTANCE.setEnabled(false);

        // Sign-out leaves requests pointed at the default address, not the signed-out account's
        // server.
        RequestManager.setHttpsAddress(this, Profile.getDefaultAddress(this));
        // Disconnect from FRSIP services
        stopFailoverServices();
    }

    public abstract void showChatScreen(final Activity activity, final String address);

    public final void stopFailoverServices() {

        // Called from onTerminate, onAppBackgrounded and signOut; the CAS manager needs a context
        // to stop and the LAS manager does not.
        casServicesManager.stop(this);
        lasServicesManager.stop();
    }

    public final void startFailoverServices() {
        casServicesManager.start(this);
        lasServicesManager.start(this);
    }

    /**
     * No-op when the stored address already equals the argument. Otherwise the stored port is
     * appended only if one exists and the address has no colon. For example, "b1" with port 8443
     * becomes "b1:8443", while "b1:9000" is kept as given.
     */
    public final void switchCasAddress(String address) {
        Logger.debug("HTTP-CasServiceMonitor: HTTPS trying to switch to %s", address);
        Logger.debug("HTTP-CasServiceMonitor: current HTTPS address = %s", RequestManager.getHttpsAddress(this));
        if (!RequestManager.getHttpsAddress(this).equals(address)) {
            if (Profile.getPort(this) != -1 && !address.contains(":")) {
                RequestManager.setHttpsAddress(this, address + ":" + Profile.getPort(this));
            } else {
                RequestManager.setHttpsAddress(this, address);
            }
            Logger.debug("HTTP-CasServiceMonitor: HTTPS switched to " + address+" successfully");
        }
    }

    /**
     * Unregister availability receiver
     */
    public final void unregisterAvailabilityReceiver() {
        // Same empty-backup guard as registration, so a receiver that was never registered is
        // never unregistered.
        if (Profile.getBackupAddress(this).isEmpty())
            return;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(availabilityReceiver);
    }
    public LasServicesManager getLasServicesManager() {
        return lasServicesManager;
    }
    /**
     * Puts the server after the wss scheme, uses port 8443, and builds the path from the user
     * between "las-" and "-12124".
     */
    public static String buildLasWebSocketUrl(String server, String user){
        return  "wss://"+ server + ":8443/las-" + user + "-12124/";
    }

    /**
     * A non-empty port gets "120" put in front, so "80" gives "12080"; an empty string gives
     * defaultPort, "5222" unless changed.
     */
    public static String buildPortSuffix(String port) {
        if (!port.isEmpty()) return "120" + port;
        return "" + defaultPort;
    }

    /**
     * Scans profiles in id order and returns username@domain for the first whose username matches
     * exactly; returns "" when none match, and callers build keys from that result either way.
     */
    public final String findFullAddress(String index) {
        ProfileDatabase db = ProfileDatabase.Companion.getInstance(this);
        ArrayList<LoginCredentials> allProfiles = db.getProfilesSortedById();
        for (LoginCredentials c : allProfiles) {
            if (c.getUsername().equals(index)) {
                return c.getUsername() + "@" + c.getDomain();
            }
        }
        return "";
    }

    /**
     * Callback that receives a resolved service address or an error.
     */
    public interface ServiceAddressCallback {
        void onAddressResolved(String addressResolved);

        void onAddressError(int serverResponse, String stringError);
    }

    public abstract void fetchServiceAddress(String to, ServiceAddressCallback addressCallback);


    /**
     * Each of these feature flags is read once in onCreate and handed to DeviceUtils.configure, so
     * a change at runtime does not reach that configuration.
     */
    public abstract boolean isPushEnabled();
    public abstract boolean isPresenceEnabled();

    public abstract boolean isChatEnabled();
    public abstract boolean isGroupChatEnabled();
    public abstract boolean isVoicemailEnabled();
    public abstract boolean isTransferEnabled();
    public abstract boolean isConferenceEnabled();
    public abstract boolean isVideoCallEnabled();
    public abstract boolean isFileTransferEnabled();
    public abstract boolean isCallHistoryEnabled();
    public abstract boolean isContactsSyncEnabled();
    public abstract boolean isScreenShareEnabled();
    public abstract boolean isAutoAnswerEnabled();
    public abstract boolean isSecureCallEnabled();
    public abstract boolean isDndEnabled();


    public abstract String getServerHost(String user);
    public abstract void openChat(final Activity activity, String address, String displayedName);
    public abstract void clearSession();
    public abstract Map<String, String> getUserSettings(String address);
    public abstract void startCall(final Activity activity, String to, String callType);
    public abstract void updateContactDirectory(Map<String, Map<String, String>> usersDirectory);
    public abstract Class<? extends Activity> getMainActivityClass();
    public abstract Class<? extends Activity> getLoginActivityClass();
    public abstract Class<? extends Activity> getSplashActivityClass();
    /**
     * Gates checkAndRegisterDevice: while this is false, no FCM token fetch is started.
     */
    public abstract boolean isSplashActivityReady();
    /**
     * Reached from both onTokenExpired and AutomaticSignOutReceiver, right after the token-expired
     * toast.
     */
    public abstract void automaticSignOut();

    public abstract void loadAvatarWithSize(ImageView imageView, String user,
                                            boolean shouldCache, int placeHolder,
                                            int sizeParams);

    public abstract void loadAvatar(ImageView imageView, String user, boolean shouldCache, int placeHolder);
    public abstract void loadAvatarWithCallback(ImageView imageView, String user,
                                                boolean shouldCache, int placeHolder,
                                                final DeviceUnregisterCallback callback);
    public abstract void loadAvatarWithSizeAndCallback(ImageView imageView, String user,
                                                       boolean shouldCache, int placeHolder,
                                                       int size, final DeviceUnregisterCallback callback);
    public abstract String getDomainForUser(String user);
    public abstract String getBuildFlavor();
    public abstract int getAppIconRes();
    public abstract String getBrandName();
    public abstract void openUrl(Context context, String url);


    /**
     * Callback that reports success or failure.
     */
    public interface DeviceUnregisterCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * A user signed in (or another account replaced the last one): nothing the last account's
     * requests cached is served again, and the failover services start for the new account.
     */
    public void onAccountChanged() {
        Logger.debug("onAccountChanged: %s", Profile.getProfileKey(this));
        RequestManager.getInstance(this).clearCache();
        startFailoverServices();
    }

    /**
     * The screen that picks a contact's number (it answers IntentExtras.numberSelectedResult with
     * the number under IntentExtras.numberKey); an app may name its own.
     */
    public Class<? extends Activity> getContactPickerClass() {
        return com.welsanor.contacts.picker.ContactPickerActivity.class;
    }
}

/*
 * Stores the signed-in profile's login values as single entries in the app's default shared
 * preferences and hands them out through static getters and setters. Every read and write passes
 * through preferences(), which also remembers the application context. That way a service not yet
 * attached to its base context still reaches the same store. Several getters are aliases: profile
 * id and user id return the username, and primary address and address return the server address.
 * Derived values such as the profile key, key prefix and default address are built on each call
 * from the stored ones.
 */
package com.welsanor.frsiplibrary.profile;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import unnamed.AppSettings;

/**
 * The signed-in user's profile: who is signed in and on which server. Kept in the default
 * preferences; every value is "" until the login stores it.
 */
public final class Profile {

    /**
     * Every key starts with the class's full name, so these entries cannot clash with other
     * settings kept in the same default preferences file.
     */
    private static final String PREFIX = "com.welsanor.frsiplibrary.profile.Profile.";
    private static final String USERNAME = PREFIX + "USERNAME";
    private static final String DOMAIN = PREFIX + "DOMAIN";
    private static final String SERVER_ADDRESS = PREFIX + "SERVER_ADDRESS";
    private static final String SERVER_DOMAIN = PREFIX + "SERVER_DOMAIN";
    /**
     * SERVER holds the text typed on the login screen, while SERVER_ADDRESS and SERVER_DOMAIN hold
     * the address and domain the app actually uses; this class writes each separately and never
     * copies one into another.
     */
    private static final String SERVER = PREFIX + "SERVER";
    private static final String BACKUP_ADDRESS = PREFIX + "BACKUP_ADDRESS";
    /**
     * Stored as an int, unlike the other connection values, and read with -1 meaning no explicit
     * port.
     */
    private static final String PORT = PREFIX + "PORT";
    private static final String DEVICE_ID = PREFIX + "DEVICE_ID";
    private static final String DEVICE_REGISTERED = PREFIX + "DEVICE_REGISTERED";
    private static final String ANNOUNCEMENT_COUNT = PREFIX + "ANNOUNCEMENT_COUNT";
    private static final String UNREAD_ANNOUNCEMENT_COUNT = PREFIX + "UNREAD_ANNOUNCEMENT_COUNT";

    /**
     * Only static members; the class is never instantiated.
     */
    private Profile() {
    }

    /** The app's context, from the last call made with an attached one. */
    private static Context application;

    /**
     * A service's fields are set before the service is attached to its context (the messaging
     * service reads its addresses there): the app's context, kept from an earlier call, is read
     * then.
     */
    private static SharedPreferences preferences(Context context) {
        // A ContextWrapper whose base context is still null cannot open preferences itself, so the
        // application context saved by an earlier call stands in for it.
        if (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() == null) {
            context = application;
        } else {
            // Any usable context refreshes the saved application context, so later calls from
            // unattached services find it.
            application = context.getApplicationContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String get(Context context, String key) {
        // Every string getter goes through here, so none returns null for an unset key; callers
        // test isEmpty(), as isLoggedOut does.
        return preferences(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a get right after a put already sees the new value.
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getUsername(Context context) {
        return get(context, USERNAME);
    }

    /**
     * The profile's id towards the server, its username; caches of server data are kept under it.
     */
    public static String getProfileId(Context context) {
        // Same stored value as getUsername and getUserId; changing the username changes all three.
        return getUsername(context);
    }

    public static String getUserId(Context context) {
        return getUsername(context);
    }

    /**
     * The SIP domain the user signed in to.
     */
    public static String getDomain(Context context) {
        return get(context, DOMAIN);
    }

    /**
     * The server the user typed on the login screen, which the login screen and its saved profiles
     * sign in to.
     */
    public static String getServer(Context context) {
        return get(context, SERVER);
    }

    public static void setServer(Context context, String server) {
        put(context, SERVER, server);
    }

    /**
     * Address (host name or IP) of the server the app talks to.
     */
    public static String getServerAddress(Context context) {
        return get(context, SERVER_ADDRESS);
    }

    public static void setServerAddress(Context context, String address) {
        put(context, SERVER_ADDRESS, address);
    }

    public static String getServerDomain(Context context) {
        return get(context, SERVER_DOMAIN);
    }

    public static void setServerDomain(Context context, String domain) {
        put(context, SERVER_DOMAIN, domain);
    }

    /**
     * The server the app uses while it answers: the profile's server address.
     */
    public static String getPrimaryAddress(Context context) {
        return getServerAddress(context);
    }

    /**
     * The server to fall back to when the primary does not answer; "" when the profile has none.
     */
    public static String getBackupAddress(Context context) {
        return get(context, BACKUP_ADDRESS);
    }

    /**
     * Port of the HTTPS API when it is not the default one, else -1.
     */
    public static int getPort(Context context) {
        return preferences(context).getInt(PORT, -1);
    }

    /**
     * The primary address with the profile's port, the address the HTTPS API starts from.
     */
    public static String getDefaultAddress(Context context) {
        int port = getPort(context);
        // With primary address A and a stored port of 8443 this gives "A:8443"; with no port
        // stored it is just "A".
        return port != -1 ? getPrimaryAddress(context) + ":" + port : getPrimaryAddress(context);
    }

    /**
     * The id this device was registered under for push; the app's device id until then.
     */
    public static String getDeviceId(Context context) {
        String id = get(context, DEVICE_ID);
        // An empty stored id means the device has not been given one for push yet, so the app-wide
        // id from AppSettings is returned instead.
        return id.isEmpty() ? AppSettings.DeviceIdHolder.getDeviceId(context) : id;
    }

    public static boolean isDeviceRegistered(Context context) {
        return preferences(context).getBoolean(DEVICE_REGISTERED, false);
    }

    /**
     * Names the signed-in profile among the profiles used on this device: "username@domain".
     */
    public static String getProfileKey(Context context) {
        // Built on each call; with nobody signed in both parts are "" and the key is just "@".
        return getUsername(context) + "@" + getDomain(context);
    }

    /**
     * Prefix of the settings kept per signed-in user, so two profiles on one device don't share
     * them: "username@domain.".
     */
    public static String getKeyPrefix(Context context) {
        // For username u and domain d this returns "u@d."; while logged out it is "@.".
        return getProfileKey(context) + ".";
    }

    /**
     * Announcements waiting for the user's acknowledgement.
     */
    public static int getAnnouncementCount(Context context) {
        return preferences(context).getInt(ANNOUNCEMENT_COUNT, 0);
    }

    public static void setAnnouncementCount(Context context, int count) {
        // Counts are stored as ints with 0 as the unset value, so an unset count reads as no
        // announcements.
        preferences(context).edit().putInt(ANNOUNCEMENT_COUNT, count).apply();
    }

    /**
     * Announcements not read yet.
     */
    public static int getUnreadAnnouncementCount(Context context) {
        return preferences(context).getInt(UNREAD_ANNOUNCEMENT_COUNT, 0);
    }

    public static void setUnreadAnnouncementCount(Context context, int count) {
        preferences(context).edit().putInt(UNREAD_ANNOUNCEMENT_COUNT, count).apply();
    }

    /**
     * The signed-in user's password, as the login stored it.
     */
    public static String getPassword(Context context) {
        // The key is built inline here and in setPassword; both must stay the same string or
        // stored passwords stop being found.
        return get(context, PREFIX + "PASSWORD");
    }

    /**
     * Address of the server the app signs in to: the profile's server address.
     */
    public static String getAddress(Context context) {
        return getServerAddress(context);
    }

    /**
     * The ports of the servers the app may switch between, in order; empty when it has one server.
     * Stored as one comma-separated value.
     */
    public static java.util.LinkedList<String> getPorts(Context context) {
        java.util.LinkedList<String> ports = new java.util.LinkedList<>();
        // split(",") on "" yields one empty element, which the check below drops, so an unset
        // value gives an empty list; "5222, ,5223" gives ["5222", "5223"].
        for (String port : get(context, PREFIX + "PORTS").split(",")) {
            if (!port.trim().isEmpty()) {
                // Spaces around each port are trimmed before it goes into the list.
                ports.add(port.trim());
            }
        }
        return ports;
    }

    public static boolean hasPorts(Context context) {
        // Parses the stored list on every call.
        return !getPorts(context).isEmpty();
    }

    /**
     * True when no user is signed in.
     */
    public static boolean isLoggedOut(Context context) {
        // Signed-in state rests only on the username; the other values are not checked.
        return getUsername(context).isEmpty();
    }

    /**
     * Names the signed-in profile, as getProfileKey does.
     */
    public static String getLoggedInProfile(Context context) {
        return getProfileKey(context);
    }

    private static final String FROM_QR_CODE = PREFIX + "FROM_QR_CODE";
    private static final String CUSTOM_DNS = PREFIX + "CUSTOM_DNS";

    public static void setUsername(Context context, String username) {
        put(context, USERNAME, username);
    }

    public static void setDomain(Context context, String domain) {
        put(context, DOMAIN, domain);
    }

    public static void setPassword(Context context, String password) {
        put(context, PREFIX + "PASSWORD", password);
    }

    /**
     * Whether the login came from a scanned QR code.
     */
    public static boolean isFromQrCode(Context context) {
        return preferences(context).getBoolean(FROM_QR_CODE, false);
    }

    public static void setFromQrCode(Context context, boolean fromQrCode) {
        preferences(context).edit().putBoolean(FROM_QR_CODE, fromQrCode).apply();
    }

    /**
     * The server address the two-factor check answered with, when it differs from the one typed.
     */
    public static String getCustomDns(Context context) {
        return get(context, CUSTOM_DNS);
    }

    public static void setCustomDns(Context context, String address) {
        // null is stored as "", so getCustomDns keeps returning "" rather than null after a reset.
        put(context, CUSTOM_DNS, address == null ? "" : address);
    }

    /**
     * The phone number (SIP line) of the signed-in user; "" for a user with chat only.
     */
    public static String getDefaultPhoneNumber(Context context) {
        return get(context, PREFIX + "DEFAULT_PHONE_NUMBER");
    }
}

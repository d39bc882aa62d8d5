package com.welsanor.frsiplibrary.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in user's profile: who is signed in and on which server. Kept in the default
 * preferences; every value is "" until the login stores it.
 */
public final class Profile {

    private static final String PREFIX = "com.welsanor.frsiplibrary.profile.Profile.";
    private static final String USERNAME = PREFIX + "USERNAME";
    private static final String DOMAIN = PREFIX + "DOMAIN";
    private static final String SERVER_ADDRESS = PREFIX + "SERVER_ADDRESS";
    private static final String SERVER_DOMAIN = PREFIX + "SERVER_DOMAIN";

    private Profile() {
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String get(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    private static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getUsername(Context context) {
        return get(context, USERNAME);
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
     * Address (host name or IP) of the server the app talks to.
     */
    public static String getServerAddress(Context context) {
        return get(context, SERVER_ADDRESS);
    }

    public static void setServerAddress(Context context, String address) {
        put(context, SERVER_ADDRESS, address);
    }

    public static void setServerDomain(Context context, String domain) {
        put(context, SERVER_DOMAIN, domain);
    }

    /**
     * Prefix of the settings kept per signed-in user, so two profiles on one device don't share
     * them: "username@domain.".
     */
    public static String getKeyPrefix(Context context) {
        return getUsername(context) + "@" + getDomain(context) + ".";
    }
}

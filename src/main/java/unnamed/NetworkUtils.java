/*
 * Answers questions about the device's data connection from the one network that
 * ConnectivityManager reports as active. Every public check fetches that network again through
 * getActiveNetwork, so results reflect the moment of the call and are never cached. A missing
 * connectivity service and the absence of any active network both read as no connection, so the
 * checks return false or "" instead of failing. The checks differ in strictness: one accepts a
 * link that is still coming up, and the others need it connected and also match the transport or
 * the mobile subtype.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's data connection as the app needs to know it: whether there is one, of which kind,
 * and how fast a mobile one is.
 */
public final class NetworkUtils {

    /**
     * Holds only static checks, so no instance is ever made.
     */
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager yields null, which every caller reads as no connection.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * A connection is up (or coming up), so a request may be tried.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Also true while the link is still being set up, which hasValidConnection does not
        // accept.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * A connection is up and carries data: the services may connect now.
     */
    public static boolean hasValidConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * The mobile connection is roaming on another operator's network.
     */
    public static boolean isRoaming(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // Looks only at the type and the roaming flag, not at whether the mobile link is connected
        // yet.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && info.isRoaming();
    }

    /**
     * The name of the mobile network's technology ("LTE", "HSPA", "EDGE"…); "" without a mobile
     * connection.
     */
    public static String getMobileNetworkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A null subtype name also returns "", so callers always get a non-null string.
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE || info.getSubtypeName() == null) {
            return "";
        }
        return info.getSubtypeName();
    }

    /**
     * Wi-Fi and mobile networks from 3G (UMTS, HSPA, EV-DO rev. A/B, eHRPD) on count as fast; 2G
     * ones (GPRS, EDGE, CDMA, 1xRTT, iDEN) as slow.
     */
    public static boolean isFastConnection(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Any connected network that is not mobile counts as fast without a subtype check.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            // An unknown subtype counts as slow too, and every subtype not listed, such as LTE,
            // falls to the default and counts as fast.
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            default:
                return true;
        }
    }
}

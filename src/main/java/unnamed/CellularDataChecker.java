/*
 * Gates a call on the data network in use: check either calls onProceed at once or first shows a
 * one-time permission dialog. The active network's transports decide whether to ask. Roaming picks
 * which message and preference key apply, and the default shared preferences remember the answer.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

/**
 * Before a call over mobile data (or roaming data), asks the user once whether calls may use it;
 * the answer is kept in the given preference. On Wi-Fi, or once allowed, the call goes on at once.
 */
public final class CellularDataChecker {

    public interface Callback {
        void onProceed();
    }

    private CellularDataChecker() {
    }

    public static void check(Activity activity, int roamingMessage, int dataMessage, int roamingPrefKey,
                             int dataPrefKey, Callback callback) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // No connectivity service, no active network or a non-cellular transport all count as not
        // mobile data, so the call proceeds without asking.
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            callback.onProceed();
            return;
        }
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        boolean roaming = telephony != null && telephony.isNetworkRoaming();
        // Roaming and home data use separate keys, so allowing home data still asks again once
        // roaming.
        final String key = activity.getString(roaming ? roamingPrefKey : dataPrefKey);
        if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(key, false)) {
            callback.onProceed();
            return;
        }
        // Cancel only closes the dialog: onProceed is never called and nothing is stored, so the
        // next call asks again.
        new AlertDialog.Builder(activity)
                .setMessage(roaming ? roamingMessage : dataMessage)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, true).apply();
                    callback.onProceed();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

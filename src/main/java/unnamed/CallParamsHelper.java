/*
 * Decides low-bandwidth mode for a call's parameters from the active network. One shared instance
 * reaches the connectivity service through the application that LinphoneManager holds.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.welsanor.call.LinphoneManager;

import org.linphone.core.CallParams;
import org.linphone.core.Core;

/**
 * Fits a call's parameters to the network: on a metered (mobile) link the call asks for low
 * bandwidth.
 */
public final class CallParamsHelper {

    private static final CallParamsHelper instance = new CallParamsHelper();

    private CallParamsHelper() {
    }

    public static CallParamsHelper getInstance() {
        return instance;
    }

    public void updateParams(Core core, CallParams params) {
        LinphoneManager manager = LinphoneManager.getInstance();
        // Without a manager the parameters are left exactly as they came in.
        if (manager == null) {
            return;
        }
        ConnectivityManager connectivity = (ConnectivityManager) LinphoneManager.getApplication(manager)
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity == null ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Only a network known to be metered turns low bandwidth on; a missing service or missing
        // capabilities set it off. For example, Wi-Fi reporting NOT_METERED gives false, and
        // mobile data without that capability gives true.
        params.setLowBandwidthEnabled(capabilities != null
                && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }
}

/*
 * Checks how NetworkManager.getNetworkType and NetworkUtils.isFastConnection read the active
 * network that ConnectivityManager reports. connect replaces the shadow's active network, so each
 * step sees only the network set just before it. Wi-Fi and mobile give their own type, LTE counts
 * as fast and EDGE as slow. No active network gives TYPE_NONE.
 */
package com.welsanor.frsiplibrary.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import unnamed.NetworkUtils;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void connect(int type, int subtype, NetworkInfo.DetailedState state) {
        // The network is always marked available but is connected only when the state is
        // CONNECTED, so any other state gives an available network that is not connected.
        shadowOf(connectivity).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(state, type, subtype, true, state == NetworkInfo.DetailedState.CONNECTED));
    }

    @Test
    public void theStatusBarTellsWifiFromMobileData() {
        connect(ConnectivityManager.TYPE_WIFI, 0, NetworkInfo.DetailedState.CONNECTED);
        assertEquals(NetworkManager.TYPE_WIFI, NetworkManager.getNetworkType(context));

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, NetworkInfo.DetailedState.CONNECTED);
        assertEquals(NetworkManager.TYPE_MOBILE, NetworkManager.getNetworkType(context));
        // Only mobile networks get a speed check here, and the subtype decides it: LTE is fast.
        assertEquals(true, NetworkUtils.isFastConnection(context));

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, NetworkInfo.DetailedState.CONNECTED);
        assertEquals(false, NetworkUtils.isFastConnection(context));

        // Clearing the active network covers having no connection at all, where TYPE_NONE is
        // expected rather than a failure.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(NetworkManager.TYPE_NONE, NetworkManager.getNetworkType(context));
    }
}

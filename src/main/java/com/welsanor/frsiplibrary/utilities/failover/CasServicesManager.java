/*
 * Polls the primary server every 30 seconds from a main-thread Handler. Each tick reads the
 * default address and runs a HEAD request on a single background thread, which posts the result
 * back to the main thread. start and stop switch the polling on and off, and publish broadcasts
 * only when the result differs from the previous one.
 */
package com.welsanor.frsiplibrary.utilities.failover;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welsanor.frsiplibrary.profile.Profile;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Logger;

/**
 * Watches whether the primary server's HTTPS API answers. Every change is broadcast locally as
 * BROADCAST_AVAILABILITY_UPDATE with EXTRA_AVAILABILITY; the application then switches between
 * the primary and the backup address.
 */
public final class CasServicesManager {

    private static final long CHECK_INTERVAL_MS = 30_000;
    private static final int TIMEOUT_MS = 10_000;
    private static CasServicesManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Context context;
    /**
     * null until the first result after start, so that result is always broadcast.
     */
    private Boolean lastAvailability;
    private boolean running;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            // Read on every tick, so a change of address or port is used at the next check.
            final String address = Profile.getDefaultAddress(context);
            executor.execute(() -> {
                final boolean available = isReachable(address);
                handler.post(() -> publish(available));
            });
            // The next tick is scheduled whether or not this check has finished; the single
            // executor thread runs slow checks one after another, in order.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    private CasServicesManager() {
    }

    public static synchronized CasServicesManager getInstance() {
        if (instance == null) {
            instance = new CasServicesManager();
        }
        return instance;
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        if (!running) {
            running = true;
            // Cleared so the first result after a restart is broadcast even if it equals the last
            // one sent.
            lastAvailability = null;
            handler.post(check);
        }
    }

    public void stop(Context context) {
        running = false;
        // Removes the pending tick; a check already running still posts its result, which publish
        // ignores because running is false.
        handler.removeCallbacks(check);
    }

    private static boolean isReachable(String address) {
        HttpURLConnection connection = null;
        try {
            String url = address.startsWith("http") ? address : "https://" + address;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            // Any HTTP status, including an error status, counts as reachable; -1, returned for a
            // response that is not valid HTTP, and any exception count as unreachable.
            return connection.getResponseCode() > 0;
        } catch (Exception e) {
            Logger.warn("HTTP-CasServiceMonitor: %s unreachable: %s", address, e.toString());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void publish(boolean available) {
        if (!running || (lastAvailability != null && lastAvailability == available)) {
            return;
        }
        lastAvailability = available;
        Intent intent = new Intent("BROADCAST_AVAILABILITY_UPDATE");
        intent.putExtra("EXTRA_AVAILABILITY", available);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}

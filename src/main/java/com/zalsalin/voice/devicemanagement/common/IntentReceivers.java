/*
 * Registers one context broadcast receiver per call to register, keyed by an owner object, and
 * unregister removes all of an owner's receivers at once. Each receiver only reads the sticky
 * flag. It then hands the intent to the caller's listener as a named Task on the caller's
 * executor, so listeners never run inside onReceive. Both methods are synchronized on the
 * instance, which guards the owner map. Receivers stay registered with the context until
 * unregister is called for their owner.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Broadcast receivers registered per owner, one action each, so that one call removes all the
 * receivers of an owner.
 */
final class IntentReceivers
{
    /**
     * Receives a broadcast on the executor given at registration.
     */
    interface OnIntentReceivedListener
    {
        /**
         * @param isInitialSticky true if the intent is the sticky broadcast replayed at registration
         */
        void onIntentReceived(Intent intent, boolean isInitialSticky);
    }

    /**
     * Every receiver is registered with and unregistered from this same context.
     */
    private final Context mContext;
    /**
     * Owners are told apart by identity, as any object can own registrations.
     */
    private final Map<Object, List<BroadcastReceiver>> mReceivers = new IdentityHashMap<>();

    IntentReceivers(Context context) {
        mContext = Objects.requireNonNull(context);
    }

    /**
     * Registers a receiver of the action for the owner. Each broadcast is handed to the listener
     * on the executor.
     *
     * @return The sticky broadcast of the action, if there is one; else null
     */
    synchronized Intent register(Object owner, String action, OnIntentReceivedListener listener, Executor executor) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(listener);
        Objects.requireNonNull(executor);

        // A new receiver is made on every call, even for an owner and action already registered:
        // both then get each broadcast, and unregister removes both.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only valid while onReceive runs, so it is read here and not in the task
                boolean isInitialSticky = isInitialStickyBroadcast();
                executor.execute(Task.create("IntentReceivers: " + action,
                        () -> listener.onIntentReceived(intent, isInitialSticky)));
            }
        };
        // For a sticky action, the platform both returns the last sticky intent here and delivers
        // it to onReceive with isInitialStickyBroadcast true, so the listener also sees it.
        Intent sticky = mContext.registerReceiver(receiver, new IntentFilter(action));

        // The list for an owner is created on its first registration; the lock keeps two threads
        // from each creating one and losing a receiver.
        List<BroadcastReceiver> receivers = mReceivers.get(owner);
        if (receivers == null) {
            receivers = new ArrayList<>();
            mReceivers.put(owner, receivers);
        }
        receivers.add(receiver);
        return sticky;
    }

    /**
     * Unregisters every receiver registered for the owner. An owner without receivers is ignored.
     */
    synchronized void unregister(Object owner) {
        // Removed from the map before unregistering, so a second call for the same owner finds
        // nothing and returns.
        List<BroadcastReceiver> receivers = mReceivers.remove(owner);
        if (receivers == null)
            return;

        for (BroadcastReceiver receiver : receivers)
            mContext.unregisterReceiver(receiver);
    }
}

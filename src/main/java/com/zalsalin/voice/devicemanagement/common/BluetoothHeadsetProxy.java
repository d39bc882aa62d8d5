/*
 * Keeps one headset profile proxy for many observers, each filed under an owner so a caller can
 * later remove all of its own at once. The first addObserver asks the adapter for the proxy. The
 * service listener then stores it and tells every observer, and onServiceDisconnected tells them
 * null. This object's lock guards the list, the proxy and the request flag. Observers are always
 * called after the lock is released, from a copied list.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Shares the OS's {@link BluetoothHeadset} profile proxy among owner-scoped observers. The proxy is
 * asked for when the first observer is added and closed when the last one is removed. Observers
 * get the proxy once it is connected (at once if it already is) and null when the OS disconnects it.
 */
final class BluetoothHeadsetProxy
{
    private final Context mContext;
    /**
     * Owner and observer pairs in the order they were added. One owner may hold several pairs, and
     * owners are matched by identity, not by equals.
     */
    private final List<Map.Entry<Object, Observer<BluetoothHeadset>>> mObservers = new ArrayList<>();
    private BluetoothHeadset mHeadset;
    /**
     * True once getProfileProxy has accepted a request and until the proxy is closed again, so
     * later observers do not ask a second time.
     */
    private boolean mRequested;

    private final BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // The listener serves only the headset profile and ignores all others.
            if (profile != BluetoothProfile.HEADSET)
                return;

            List<Observer<BluetoothHeadset>> observers;
            synchronized (BluetoothHeadsetProxy.this) {
                // Every observer left while the proxy was on its way
                if (mObservers.isEmpty()) {
                    mRequested = false;
                    closeProxy(proxy);
                    return;
                }
                mHeadset = (BluetoothHeadset) proxy;
                // Copied under the lock so the loop below can run without it while other threads
                // add or remove observers.
                observers = observers();
            }
            // Called outside the lock, so observer code never runs while this object is locked.
            for (Observer<BluetoothHeadset> observer : observers)
                observer.onEvent((BluetoothHeadset) proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET)
                return;

            List<Observer<BluetoothHeadset>> observers;
            synchronized (BluetoothHeadsetProxy.this) {
                // Only the proxy is dropped; the observers stay registered and are told null.
                mHeadset = null;
                observers = observers();
            }
            for (Observer<BluetoothHeadset> observer : observers)
                observer.onEvent(null);
        }
    };

    BluetoothHeadsetProxy(Context context) {
        // The proxy binds a service through the context: the application's outlives any screen
        Context appContext = Objects.requireNonNull(context).getApplicationContext();
        // Falls back to the given context when it has no application context.
        mContext = appContext != null ? appContext : context;
    }

    /**
     * Adds an observer for the owner. It is told the proxy at once if the proxy is connected.
     * Without Bluetooth no proxy is ever told.
     */
    void addObserver(Object owner, Observer<BluetoothHeadset> observer) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(observer);

        BluetoothHeadset headset;
        synchronized (this) {
            mObservers.add(new AbstractMap.SimpleImmutableEntry<>(owner, observer));
            headset = mHeadset;
            // Asks only when no proxy is held and no request is pending. A refused request, or no
            // adapter, leaves mRequested false, so the next addObserver tries again.
            if (headset == null && !mRequested) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                mRequested = adapter != null
                        && adapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEADSET);
                // The listener may have been called already, on this thread
                headset = null;
            }
        }
        // Told outside the lock, like the listener's calls.
        if (headset != null)
            observer.onEvent(headset);
    }

    /**
     * Removes every observer of the owner; closes the proxy when none is left.
     */
    synchronized void removeObserver(Object owner) {
        // Compares by identity, so only observers added with this very owner object are removed.
        Iterator<Map.Entry<Object, Observer<BluetoothHeadset>>> it = mObservers.iterator();
        while (it.hasNext()) {
            if (it.next().getKey() == owner)
                it.remove();
        }

        // While a request is still pending, mHeadset is null and nothing is closed here;
        // onServiceConnected closes the proxy when it arrives and finds no observers.
        if (mObservers.isEmpty() && mHeadset != null) {
            closeProxy(mHeadset);
            mHeadset = null;
            mRequested = false;
        }
    }

    private List<Observer<BluetoothHeadset>> observers() {
        List<Observer<BluetoothHeadset>> observers = new ArrayList<>(mObservers.size());
        for (Map.Entry<Object, Observer<BluetoothHeadset>> entry : mObservers)
            observers.add(entry.getValue());
        return observers;
    }

    private static void closeProxy(BluetoothProfile proxy) {
        // The adapter is looked up again on each close; without one, closeProfileProxy is not
        // called.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
    }
}

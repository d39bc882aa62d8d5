package com.zalsalin.voice.devicemanagement.common;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Provides a safe API to OS Bluetooth
 */
public final class OsBluetoothHelper
{
    /**
     * Every comment below this line is long; they are spread over the class where they apply.
     */
    private static final String TAG = "OsBluetoothHelper";

    private final Context mContext;
    private final NLog mLog;

    private final AudioManager mAudioManager;
    /**
     * Null when the hardware has no Bluetooth. isEnabled() checks isSupported() before using it.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    private final IntentReceivers mIntentReceivers;
    private final BluetoothHeadsetProxy mBluetoothHeadsetProxy;
    private final MediaRouteFallbackToDefault mMediaRouteFallback;
    /**
     * Not final. observeBluetoothHeadsetConnectionState sets it on API 23 and later, and each call
     * replaces it, so it holds only the most recent callback. It stays null before that call and
     * below API 23.
     */
    private BluetoothAudioDeviceCallback mAudioDeviceCallback;
    private final Map<Object, List<BluetoothAudioDeviceCallback>> mAudioDeviceCallbacks = new HashMap<>();
    private final Set<Object> mMediaRouteFallbackOwners = new HashSet<>();

    public OsBluetoothHelper(Context context, NLog log) {
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(log);
        mLog.i(TAG, "Creating Bluetooth Helper");

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Returns null on hardware without Bluetooth, and isSupported() relies on that.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mIntentReceivers = new IntentReceivers(context);
        mBluetoothHeadsetProxy = new BluetoothHeadsetProxy(mContext);
        mMediaRouteFallback = new MediaRouteFallbackToDefault(mContext, mLog);
    }

    /**
     * Gets a value representing if Bluetooth is enabled.
     * If Bluetooth is not supported, this method always return false.
     */
    public boolean isEnabled() {
        // The order matters: the adapter is dereferenced only after the null check in
        // isSupported() has passed.
        return isSupported() && mBluetoothAdapter.isEnabled();
    }

    /**
     * Gets a value indicating if hardware and OS support Bluetooth.
     * If not true, then most methods are meaningless
     */
    public boolean isSupported() {
        return mBluetoothAdapter != null;
    }


    /**
     * Register owner-scoped observer/handler for all BluetoothAdapter state changes.
     * Specifically, listen for {@link BluetoothAdapter#ACTION_STATE_CHANGED}
     *
     * @param owner    The owner of the registration, used by {@link #stopObserve(Object)}
     * @param handler  The handler
     * @param executor The {@link Executor} on which to run
     * @throws NullPointerException If owner, handler or executor is null
     */
    public synchronized void observeBluetoothAdapterState(Object owner,
                                                          Observer<BluetoothAdapterState> handler,
                                                          Executor executor)
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(executor);

        // Intents that fail to parse are dropped, so the handler only sees parsed states. The
        // sticky flag is not passed on here.
        IntentReceivers.OnIntentReceivedListener receiver = (intent, isInitialSticky) -> {
            BluetoothAdapterState state;
            try {
                state = BluetoothAdapterState.parse(intent);
            } catch (ParseException e) {
                return;
            }
            handler.onEvent(state);
        };

        /* BluetoothAdapter.ACTION_STATE_CHANGED */
        mIntentReceivers.register(owner, BluetoothAdapter.ACTION_STATE_CHANGED, receiver, executor);
    }

    /**
     * Register owner-scoped observer/handler for all Bluetooth headset audio state changes.
     * Specifically, listen for BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED
     *
     * @param owner    The owner of the registration, used by {@link #stopObserve(Object)}
     * @param handler  The handler
     * @param executor The {@link Executor} on which to run
     * @throws NullPointerException If owner, handler or executor is null
     */
    public synchronized void observeBluetoothHeadsetAudioState(Object owner,
                                                               Observer<BluetoothHeadsetAudioState> handler,
                                                               Executor executor)
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(executor);

        IntentReceivers.OnIntentReceivedListener receiver = (intent, isInitialSticky) -> {
            BluetoothHeadsetAudioState state;
            try {
                state = BluetoothHeadsetAudioState.parse(intent);
            } catch (ParseException e) {
                return;
            }
            handler.onEvent(state);
        };

		/* BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED */
        mIntentReceivers.register(owner, android.bluetooth.BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, receiver, executor);
    }

    /**
     * Register owner-scoped observer/handler for all Bluetooth Headset Connection state changes.
     * On API 23 and later, Bluetooth SCO audio devices are tracked through an {@link AudioDeviceCallback};
     * before that, listen for BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED
     *
     * @param owner    The owner of the registration, used by {@link #stopObserve(Object)}
     * @param handler  The handler
     * @param executor The {@link Executor} on which to run
     * @throws NullPointerException If owner, handler or executor is null
     */
    public synchronized void observeBluetoothHeadsetConnectionState(Object owner,
                                                                    Observer<BluetoothHeadsetConnectionState> handler,
                                                                    Executor executor)
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(executor);

        // On API 23 and later each callback is recorded under its owner, so stopObserve
        // unregisters every callback of that owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mAudioDeviceCallback = new BluetoothAudioDeviceCallback(handler, executor);
            List<BluetoothAudioDeviceCallback> callbacks = mAudioDeviceCallbacks.get(owner);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                mAudioDeviceCallbacks.put(owner, callbacks);
            }
            callbacks.add(mAudioDeviceCallback);
            // With a null Handler, AudioManager delivers the callbacks on the main looper. The
            // callback itself then hands each event to executor.
            mAudioManager.registerAudioDeviceCallback(mAudioDeviceCallback, null);
        } else {
            IntentReceivers.OnIntentReceivedListener receiver = (intent, isInitialSticky) -> {
                BluetoothHeadsetConnectionState state;
                try {
                    state = BluetoothHeadsetConnectionState.parse(intent);
                } catch (ParseException e) {
                    return;
                }
                handler.onEvent(state);
            };

        /* BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED */
            mIntentReceivers.register(owner, android.bluetooth.BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, receiver, executor);
        }
    }

    /**
     * Registers a {@link BluetoothHeadsetProxy} observer/handler and starts the media route fallback observation.
     *
     * @param owner    The owner of the registration, used by {@link #stopObserve(Object)}
     * @param handler  The handler, wrapped so that it runs on {@code executor}
     * @param executor The executor to use for processing.
     * @throws NullPointerException if owner, handler or executor is null
     */
    public synchronized void observeBluetoothHeadsetProxy(Object owner,
                                                          Observer<BluetoothHeadset> handler,
                                                          Executor executor)
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(executor);

        AsyncObserver<BluetoothHeadset> asyncHandler = new AsyncObserver<>(BluetoothHeadsetProxy.class.getSimpleName(), handler, executor);
        mBluetoothHeadsetProxy.addObserver(owner, asyncHandler);
        // The fallback is started on every registration, for whichever owner calls.
        mMediaRouteFallbackOwners.add(owner);
        mMediaRouteFallback.startObserving();

    }

    /**
     * Register owner-scoped observer/handler for Bluetooth SCO audio state changes.
     * Specifically, observe AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED
     *
     * @param owner    The owner of the registration, used by {@link #stopObserve(Object)}
     * @param handler  The event receiver
     * @param executor The executor
     * @throws NullPointerException If owner, handler or executor is null
     */
    public synchronized void observeBluetoothScoAudioState(Object owner,
                                                           Observer<BluetoothScoAudioState> handler,
                                                           Executor executor)
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(executor);

        IntentReceivers.OnIntentReceivedListener receiver = (intent, isInitialSticky) -> {
            BluetoothScoAudioState state;
            try {
                // Unlike the other parsers, this one receives isInitialSticky, so the state
                // replayed at registration can be told apart from a live change.
                state = BluetoothScoAudioState.parse(intent, isInitialSticky);
            } catch (ParseException e) {
                return;
            }
            handler.onEvent(state);
        };

        /* AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED */
        mIntentReceivers.register(owner, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, receiver, executor);
    }

    /**
     * Stops any listening specific to the specified instance.
     *
     * @param handler The owner whose registrations are removed
     */
    public synchronized void stopObserve(Object handler) {
        Objects.requireNonNull(handler);

        /* Unregister any intent receivers registered for this owner */
        mIntentReceivers.unregister(handler);
        // The fallback stops only when the last owner that started it is removed, and only this
        // owner's audio device callbacks are unregistered.
        if (mMediaRouteFallbackOwners.remove(handler) && mMediaRouteFallbackOwners.isEmpty())
            mMediaRouteFallback.stopObserving();
        List<BluetoothAudioDeviceCallback> callbacks = mAudioDeviceCallbacks.remove(handler);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && callbacks != null) {
            for (BluetoothAudioDeviceCallback callback : callbacks) {
                // The flag is set before unregistering, so callbacks that arrive in between post
                // nothing. Tasks already handed to the executor still run.
                callback.stop();
                mAudioManager.unregisterAudioDeviceCallback(callback);
                if (callback == mAudioDeviceCallback)
                    mAudioDeviceCallback = null;
            }
        }
        mBluetoothHeadsetProxy.removeObserver(handler);
    }

    /**
     * Pairs Bluetooth SCO sink and source entries into one connection event. Device state is kept
     * in the fields across calls, so a sink and a source reported in separate callbacks still form
     * one pair.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public class BluetoothAudioDeviceCallback extends AudioDeviceCallback
    {
        public Observer<BluetoothHeadsetConnectionState> mObserver;
        private Executor mExecutor;
        public AudioDeviceInfo mSinkDevice = null;
        public AudioDeviceInfo mSourceDevice = null;
        public AudioDeviceInfo mRemovedSinkDevice = null;
        public AudioDeviceInfo mRemovedSourceDevice = null;
        private boolean mStopped;


        public BluetoothAudioDeviceCallback(Observer<BluetoothHeadsetConnectionState> observer,
                                      Executor executor)
        {
            mObserver = observer;
            mExecutor = executor;
            mStopped = false;
        }

        private void notifyConnected (BluetoothHeadsetConnectionState bluetoothHeadsetConnectionState) {
            mObserver.onEvent(bluetoothHeadsetConnectionState);
        }

        private void notifyDisconnected(BluetoothHeadsetConnectionState bluetoothHeadsetConnectionState)
        {
            mObserver.onEvent(bluetoothHeadsetConnectionState);
        }


        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            // Only TYPE_BLUETOOTH_SCO entries count. An entry that is both source and sink fills
            // both slots.
            for (AudioDeviceInfo device : addedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    if (device.isSource())
                        mSourceDevice = device;

                    if (device.isSink())
                        mSinkDevice = device;

                    // Both slots stay set after the event fires, so each later SCO addition fires
                    // CONNECTED again until a full removal resets them.
                    if (    mSourceDevice != null
                            && mSinkDevice != null)
                    {
                        BluetoothHeadsetConnectionState bluetoothHeadsetConnectionState = new BluetoothHeadsetConnectionState(mSinkDevice, mSourceDevice,
                                BluetoothHeadsetConnectionState.State.CONNECTED,
                                BluetoothHeadsetConnectionState.State.DISCONNECTED);
                        /* CONNECTED EVENT!!! */
                        java.lang.Runnable task = () -> notifyConnected(bluetoothHeadsetConnectionState);

                        // The stop flag is read when the event arrives, not when the task runs.
                        if (!mStopped)
                            mExecutor.execute(Task.create("OsBluetoothHelper: onAudioDevicesAdded", task));
                    }
                }
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo device : removedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                {
                    if (device.isSource())
                        mRemovedSourceDevice = device;
                    if (device.isSink())
                        mRemovedSinkDevice = device;

                    // DISCONNECTED needs both a removed sink and a removed source. A removal of
                    // only one side is remembered until the other side arrives.
                    if (mRemovedSourceDevice != null && mRemovedSinkDevice != null) {
                        BluetoothHeadsetConnectionState bluetoothHeadsetConnectionState = new BluetoothHeadsetConnectionState(mRemovedSinkDevice, mRemovedSourceDevice,
															BluetoothHeadsetConnectionState.State.DISCONNECTED,
															BluetoothHeadsetConnectionState.State.CONNECTED);
                        // All four slots are cleared before posting, so the next additions start
                        // from empty. The event keeps its own references to the removed devices.
                        mSinkDevice = null;
                        mSourceDevice = null;
                        mRemovedSinkDevice = null;
                        mRemovedSourceDevice = null;

                        /* DISCONNECTED EVENT!!! */
                        java.lang.Runnable task = () -> notifyDisconnected(bluetoothHeadsetConnectionState);

                        if (!mStopped)
                            mExecutor.execute(Task.create("OsBluetoothHelper: onAudioDevicesRemoved", task));
                    }

                }
            }
        }

        public void stop() {
            mStopped = true;
        }
    }

}

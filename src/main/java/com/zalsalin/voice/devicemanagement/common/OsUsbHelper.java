package com.zalsalin.voice.devicemanagement.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.zalsalin.voice.devicemanagement.NLog;
import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Provides a safe API to OS USB
 */
public class OsUsbHelper
{
    private static final String TAG = "OsUsbHelper";

    private final Context mContext;
    private final NLog mLog;

    private final AudioManager mAudioManager;
    private final IntentReceivers mIntentReceivers;
    /**
     * Can be null if no USB service is available. hasUsbAudio() catches the NullPointerException
     * that a null manager raises.
     */
    private UsbManager mUsbManager = null;
    /**
     * Holds the latest callback set by observeUsbDeviceState on API 23 and later. stopObserve
     * unregisters callbacks by owner through mAudioDeviceCallbacks.
     */
    private UsbDeviceCallback mAudioDeviceCallback = null;
    /**
     * Callbacks registered on API 23 and later, grouped by owner.
     */
    private final Map<Object, List<UsbDeviceCallback>> mAudioDeviceCallbacks = new HashMap<>();


    public OsUsbHelper(Context context, NLog log) {
        mContext = Objects.requireNonNull(context);
        mLog = Objects.requireNonNull(log);
        mLog.i(TAG, "Creating Usb Helper");

        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mIntentReceivers = new IntentReceivers(context);

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * A helper method to process a receiver callback when a USB audio device plug event occurs.
     *
     * @param handler
     * @param intent
     * @param initialSticky
     */
    private void handleUsbAudioPlug(Observer<OsUsbDevice> handler, Intent intent, boolean initialSticky)
    {
        onUsbAudioDevicePlug(handler, intent, initialSticky);
    }


    /**
     * Ignores detached devices that have no audio streaming interface. If no other such device is
     * still attached, the handler gets null.
     */
    private void handleUsbDeviceDetached(Observer<OsUsbDevice> handler, Intent intent, boolean initialSticky)
    {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (!hasUsbAudioCommInterface(usbDevice))
            return;

        UsbDevice remainingUsbDevice = hasUsbAudio();
        if (remainingUsbDevice == null)
            onUsbAudioDevicePlug(handler, null);
    }

    /**
     * Only devices with an audio streaming interface are reported.
     */
    private void handleUsbDeviceAttached(Observer<OsUsbDevice> handler, Intent intent, boolean initialSticky)
    {
        UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (!hasUsbAudioCommInterface(usbDevice))
            return;

        onUsbAudioDevicePlug(handler, usbDevice);
    }

    /**
     * Returns the first attached device, in the map's iteration order, that has an audio streaming
     * interface, or null if there is none. Always null below API 21.
     */
    private UsbDevice hasUsbAudio()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;

        Map<String, UsbDevice> deviceMap = null;
        // A null mUsbManager makes this call throw. That case is read as "no device".
        try {
            deviceMap = mUsbManager.getDeviceList();
        }catch (NullPointerException e) {
            return null;
        }

        UsbDevice usbDevice = null;

        for (UsbDevice device: deviceMap.values() ) {
            if (hasUsbAudioCommInterface(device)) {
                usbDevice = device;
                break;
            }

        }
        return usbDevice;
    }


    /**
     * usbDevice must be non-null. Returns at the first matching interface. A device with zero
     * interfaces gives false.
     */
    private boolean hasUsbAudioCommInterface( UsbDevice usbDevice)
    {
        boolean hasAudioInterface = false;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            /* Subclass 2 of the USB audio class is audio streaming */
            if (    (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO)
                    && (usbInterface.getInterfaceSubclass() == 2))
            {
                hasAudioInterface = true;
                break;  // this means that at least one of the USB device's interface is an AUDIO STREAMING
            }
        }

        return hasAudioInterface;
    }

    /**
     * A helper method to process a USB device attach/detach event.
     * Used only before API 23, where no {@link AudioDeviceCallback} is available.
     *
     * @param handler
     * @param usbDevice
     */
    private void onUsbAudioDevicePlug(Observer<OsUsbDevice> handler, UsbDevice usbDevice)
    {
        // A null device reaches the handler as a null event, meaning no USB audio device.
        if (usbDevice == null) {
            /* Notify there is no USB device connected */
            handler.onEvent(null);
        }
        else {
            // If getUsbAudioDevice gives null, the handler receives null, the same as a
            // disconnect.
            OsUsbDevice osUsbDevice = OsUsbDevice.getUsbAudioDevice(usbDevice);
            if (osUsbDevice != null) {
                String audioDeviceName = "";
                if (osUsbDevice.getProductName() != null)
                    audioDeviceName = osUsbDevice.getProductName();
            }
            handler.onEvent(osUsbDevice);
        }
    }


    /**
     * Logs through android.util.Log rather than mLog. Limited to API 23 and later because it reads
     * AudioDeviceInfo.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void printAudioDeviceInfoList(String prefix, AudioDeviceInfo[] deviceInfoArr) {
        for (AudioDeviceInfo deviceInfo : deviceInfoArr) {
            Log.i(TAG, prefix
                    + "AudioDeviceInfo{" +
                    "Name='" + deviceInfo.getProductName() + '\'' +
                    ", IsSink=" + deviceInfo.isSink() +
                    ", IsSource=" + deviceInfo.isSource() +
                    ", Type=" + typeToString(deviceInfo.getType()) +
                    ", Id=" + deviceInfo.getId() +
                    ", ChannelCount=" + Arrays.toString(deviceInfo.getChannelCounts()) +
                    ", ChannelIndexMasks=" + Arrays.toString(deviceInfo.getChannelIndexMasks()) +
                    ", ChannelMasks=" + Arrays.toString(deviceInfo.getChannelMasks()) +
                    ", SampeRates=" + Arrays.toString(deviceInfo.getSampleRates()) +
                    '}');
        }
    }

    /**
     * Each listed string includes the constant's numeric value. Unlisted types fall to the
     * default, for example 99 gives "Undefined(99)".
     */
    @TargetApi(Build.VERSION_CODES.M)
    static public String typeToString(int type) {
        String typeStr = "";
        switch (type) {
            case AudioDeviceInfo.TYPE_UNKNOWN:
                typeStr = "TYPE_UNKNOWN(0)";
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                typeStr = "TYPE_BUILTIN_EARPIECE(1)";
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                typeStr = "TYPE_BUILTIN_SPEAKER(2)";
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                typeStr = "TYPE_WIRED_HEADSET(3)";
                break;
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                typeStr = "TYPE_WIRED_HEADPHONES(4)";
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                typeStr = "TYPE_BLUETOOTH_SCO(7)";
                break;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
                typeStr = "TYPE_USB_DEVICE(11)";
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                typeStr = "TYPE_BUILTIN_MIC(15)";
                break;
            case AudioDeviceInfo.TYPE_TELEPHONY:
                typeStr = "TYPE_TELEPHONY(18)";
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                typeStr = "TYPE_USB_HEADSET(22)";
                break;
            default:
                typeStr = "Undefined("+type+")";
        }
        return typeStr;
    }
    /**
     *  Get the USB device based on the current audio devices.
     * @return The USB device
     */
    public OsUsbDevice getUsbDevice()
    {
        // Below API 23 this always returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] deviceArr = mAudioManager.getDevices(AudioManager.GET_DEVICES_ALL);

            /* TODO see if there is a filtering possible using the iterator or other API for minimal granularity */

            boolean hasSource = false;
            boolean hasSink = false;

            AudioDeviceInfo sourceAudioDeviceInfo = null;
            AudioDeviceInfo sinkAudioDeviceInfo = null;

            int vendorId = 0;
            int productId = 0;
            // The last USB source and the last USB sink in the list win. With two USB audio
            // devices attached, the pair can mix entries from both.
            for (AudioDeviceInfo deviceInfo : deviceArr) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    if (deviceInfo.isSource()) {
                        hasSource = true;
                        sourceAudioDeviceInfo = deviceInfo;
                    }
                    if (deviceInfo.isSink()) {
                        hasSink = true;
                        sinkAudioDeviceInfo = deviceInfo;
                        deviceInfo.getProductName().toString();
                    }

                    // The IDs come from the first USB device with an audio streaming interface,
                    // which need not be the entry matched here. They stay 0 if no such device is
                    // found.
                    UsbDevice usbDevice = hasUsbAudio();
                    if (usbDevice != null) {
                        productId = usbDevice.getProductId();
                        vendorId = usbDevice.getVendorId();
                    }
                }
            }
            // Both branches build the same result. A source-only match or no match returns null.
            // Example: a headset listing one sink and one source gives a device with both, while a
            // speaker listing only a sink passes a null source.
            if (hasSink && hasSource)
                return OsUsbDevice.getUsbAudioDevice(sinkAudioDeviceInfo, sourceAudioDeviceInfo, productId, vendorId);
            else if (hasSink && !hasSource)
                return OsUsbDevice.getUsbAudioDevice(sinkAudioDeviceInfo, sourceAudioDeviceInfo, productId, vendorId);
        }
        return null;
    }

    /**
     * Register owner-scoped observer/handler for all USB audio device changes.
     * On API 23 and later, USB audio devices are tracked through an {@link AudioDeviceCallback};
     * before that, listen for the USB audio device plug broadcast and
     * UsbManager.ACTION_USB_DEVICE_(DETACHED|ATTACHED).
     *
     * @param owner    The owner of the registration, used by {@link #stopObserve(Object)}
     * @param handler  The event receiver
     * @param executor The {@link Executor}
     * @throws NullPointerException If owner, handler or executor is null
     */
    public void observeUsbDeviceState(Object owner,
                                             Observer<OsUsbDevice> handler,
                                             Executor executor)
    {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(handler);
        Objects.requireNonNull(executor);

        // With a null Handler, callbacks run on the main looper, and UsbDeviceCallback hands each
        // event to executor. The callback is recorded under its owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UsbDeviceCallback callback = new UsbDeviceCallback(handler, executor);
            synchronized (this) {
                mAudioDeviceCallback = callback;
                List<UsbDeviceCallback> callbacks = mAudioDeviceCallbacks.get(owner);
                if (callbacks == null) {
                    callbacks = new ArrayList<>();
                    mAudioDeviceCallbacks.put(owner, callbacks);
                }
                callbacks.add(callback);
            }
            mAudioManager.registerAudioDeviceCallback(callback, null);
        } else {
            /*
             * The USB audio device plug broadcast is sticky: registering returns the last one
             */
            IntentReceivers.OnIntentReceivedListener receiver = (intent, isInitialSticky) -> handleUsbAudioPlug(handler, intent, isInitialSticky);
            // The result is null if no sticky broadcast has been sent yet. A non-null result is
            // handled at once on the calling thread, not on executor.
            Intent initialSticky = mIntentReceivers.register(owner, "android.media.action.USB_AUDIO_DEVICE_PLUG", receiver, executor);
            /* Sticky broadcast OK */
            if (initialSticky != null)
                onUsbAudioDevicePlug(handler, initialSticky, false);


		    /* USB ACTION INTENTS */
            IntentReceivers.OnIntentReceivedListener detachedReceiver = (intent, isInitialSticky) -> handleUsbDeviceDetached(handler, intent, isInitialSticky);
            // Attach and detach receivers share the owner with the plug receiver, so one
            // stopObserve(owner) removes all three.
            mIntentReceivers.register(owner, UsbManager.ACTION_USB_DEVICE_DETACHED, detachedReceiver, executor);

            IntentReceivers.OnIntentReceivedListener attachedReceiver = (intent, isInitialSticky) -> handleUsbDeviceAttached(handler, intent, isInitialSticky);
            mIntentReceivers.register(owner, UsbManager.ACTION_USB_DEVICE_ATTACHED, attachedReceiver, executor);
        }
    }

    /**
     * Stops any listening specific to the specified instance.
     *
     * @param handler The owner used when registering via
     *                {@link #observeUsbDeviceState(Object, Observer, Executor)}
     */
    public synchronized void stopObserve(Object handler) {
        Objects.requireNonNull(handler);

        /* Unregister any intent receivers registered for this owner */
        mIntentReceivers.unregister(handler);

        // Unregisters the callbacks registered for this owner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<UsbDeviceCallback> callbacks = mAudioDeviceCallbacks.remove(handler);
            if (callbacks != null) {
                for (UsbDeviceCallback callback : callbacks) {
                    callback.stop();
                    mAudioManager.unregisterAudioDeviceCallback(callback);
                }
            }
        }
    }

    /**
     * A helper method to process a USB audio device plug broadcast.
     * Reads the plug state, the ALSA card/device and the playback/capture flags from the intent.
     *
     * @param handler
     * @param intent
     * @param isInitialSticky true if the intent is the initial sticky broadcast
     */
    private void onUsbAudioDevicePlug(Observer<OsUsbDevice> handler, Intent intent, boolean isInitialSticky)
    {
        // Missing extras read as -1 or false, which means no card, no device and no playback. With
        // no playback the method returns before reading the state, so even the unplug of a
        // capture-only device is not reported.
        int state = intent.getIntExtra("state", -1);
        int card = intent.getIntExtra("card", -1);
        int device = intent.getIntExtra("device", -1);
        boolean hasPlayback = intent.getBooleanExtra("hasPlayback", false);
        boolean hasCapture = intent.getBooleanExtra("hasCapture", false);

        String usbSoundCard = "";

        if (card != -1 || device != -1)
            usbSoundCard = "card=" + card + ";device=" + device;

        /* Only devices with playback are reported */
        if (!hasPlayback)
            return;

        /* State: 0 = unplugged, 1 = plugged in */
        switch (state) {
            case 0:
                handler.onEvent(null);
                break;
            case 1:
                // A plug-in is reported only when both card and device are known. Otherwise the
                // event is dropped.
                if (card != -1 && device != -1) {
                    OsUsbDevice osUsbDevice = OsUsbDevice.getUsbAudioDevice(card, device);
                    if (osUsbDevice != null) {
                        String audioDeviceName = "";
                        if (osUsbDevice.getProductName() != null)
                            audioDeviceName = osUsbDevice.getProductName();
                        // The device's source flag must match the broadcast's hasCapture. A
                        // mismatch throws AssertionError on the thread handling the broadcast.
                        if (osUsbDevice.hasSource() != hasCapture)
                            throw new AssertionError();
                    }
                    // A null result from the card lookup reaches the handler as null, the same as
                    // an unplug.
                    handler.onEvent(osUsbDevice);
                }
                break;
            // States other than 0 and 1 are ignored.
            default:
                break;
        }
    }


    /**
     * Reports USB audio changes one callback batch at a time. Unlike the Bluetooth callback, it
     * keeps no device state between calls.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public class UsbDeviceCallback extends AudioDeviceCallback
    {
        private Observer<OsUsbDevice> mObserver;
        private Executor mExecutor;
        private boolean mStopped;

        public UsbDeviceCallback( Observer<OsUsbDevice> observer,
                                 Executor executor)
        {
            mObserver = observer;
            mExecutor = executor;
            mStopped = false;
        }

        private void notifyDeviceAdded (OsUsbDevice osUsbDevice) {
            mObserver.onEvent(osUsbDevice);
        }

        private void notifySinkOnlyAdded(OsUsbDevice osUsbDevice) {
            mObserver.onEvent(osUsbDevice);
        }

        private void notifyDeviceRemoved() {
            mObserver.onEvent(null);
        }

        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            /* TODO see if there is a filtering possible using the iterator or other API for minimal granularity */

            boolean hasSource = false;
            boolean hasSink = false;

            AudioDeviceInfo sourceAudioDeviceInfo = null;
            AudioDeviceInfo sinkAudioDeviceInfo = null;

            int vendorId = 0;
            int productId = 0;
            // A batch with only a source sends nothing. A batch with a sink sends the device, with
            // or without a source.
            for (AudioDeviceInfo device: addedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    if (device.isSource()) {
                        hasSource = true;
                        sourceAudioDeviceInfo = device;
                    }
                    if (device.isSink()) {
                        hasSink = true;
                        sinkAudioDeviceInfo = device;
                        device.getProductName().toString();
                    }

                    UsbDevice usbDevice = hasUsbAudio();
                    if (usbDevice != null){
                        productId = usbDevice.getProductId();
                        vendorId = usbDevice.getVendorId();
                    }
                }
            }
            if (hasSink && hasSource) {
                OsUsbDevice osUsbDevice = OsUsbDevice.getUsbAudioDevice(sinkAudioDeviceInfo, sourceAudioDeviceInfo, productId, vendorId);

                /* USB DEVICE ADDED EVENT!!! */
                java.lang.Runnable task = () -> notifyDeviceAdded(osUsbDevice);

                // The stop flag is read when the batch arrives. Tasks already queued still run
                // after stop().
                if (!mStopped)
                    mExecutor.execute(Task.create("OsUsbHelper: onAudioDevicesAdded", task));
            }
            else if (hasSink && !hasSource) {
                OsUsbDevice osUsbDevice = OsUsbDevice.getUsbAudioDevice(sinkAudioDeviceInfo, sourceAudioDeviceInfo, productId, vendorId);

                /* TODO make this separate event */
                /* USB DEVICE ADDED EVENT!!! */
                java.lang.Runnable task = () -> notifySinkOnlyAdded(osUsbDevice);

                if (!mStopped)
                    mExecutor.execute(Task.create("OsUsbHelper: onAudioDevicesAdded", task));
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            for (AudioDeviceInfo device : removedDevices) {
                if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET || device.getType() == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    // One null event is posted per removed USB sink entry, so a batch that removes
                    // two sink entries posts two.
                    if (    device.isSink())
                    {

                        /* USB DEVICE REMOVED EVENT!!! */
                        java.lang.Runnable task = () -> notifyDeviceRemoved();

                        if (!mStopped)
                            mExecutor.execute(Task.create("OsUsbHelper: onAudioDevicesRemoved", task));
                    }
                }
            }
        }

        public void stop() {
            mStopped = true;
        }
    }
}

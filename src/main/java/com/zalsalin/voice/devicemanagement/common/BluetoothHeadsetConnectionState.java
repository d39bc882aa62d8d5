/*
 * Holds a headset connection change in one of two shapes, both carrying the new and the previous
 * state. One shape has the SCO sink and source audio devices and no Bluetooth device, and is made
 * through the package constructor. The other has the Bluetooth device named by a connection-state
 * broadcast and no audio devices, and is made by parse. parse rejects any other action and any
 * state outside the four profile connection states by throwing ParseException.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioDeviceInfo;

/**
 * A change of a Bluetooth headset's connection. From API 23 it is built from the headset's SCO
 * sink and source audio devices; before that it is parsed from
 * {@link BluetoothHeadset#ACTION_CONNECTION_STATE_CHANGED}, which names the Bluetooth device.
 */
public final class BluetoothHeadsetConnectionState
{
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

    private final AudioDeviceInfo mSinkDevice;
    private final AudioDeviceInfo mSourceDevice;
    private final BluetoothDevice mDevice;
    private final State mState;
    private final State mPreviousState;

    /**
     * The package-level way in for the audio-device shape, where the Bluetooth device is always
     * null. The states are taken as given and not checked here.
     */
    BluetoothHeadsetConnectionState(AudioDeviceInfo sinkDevice, AudioDeviceInfo sourceDevice,
                                    State state, State previousState)
    {
        this(sinkDevice, sourceDevice, null, state, previousState);
    }

    /**
     * Private, so only this class pairs a Bluetooth device with the states.
     */
    private BluetoothHeadsetConnectionState(AudioDeviceInfo sinkDevice, AudioDeviceInfo sourceDevice,
                                            BluetoothDevice device, State state, State previousState)
    {
        mSinkDevice = sinkDevice;
        mSourceDevice = sourceDevice;
        mDevice = device;
        mState = state;
        mPreviousState = previousState;
    }

    /**
     * The headset's SCO output; null when parsed from a broadcast.
     */
    public AudioDeviceInfo getSinkDevice() {
        return mSinkDevice;
    }

    /**
     * The headset's SCO input; null when parsed from a broadcast.
     */
    public AudioDeviceInfo getSourceDevice() {
        return mSourceDevice;
    }

    /**
     * The headset named by the broadcast; null when built from audio devices.
     */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public State getState() {
        return mState;
    }

    public State getPreviousState() {
        return mPreviousState;
    }

    /**
     * @throws ParseException If the intent is not
     *                        {@link BluetoothHeadset#ACTION_CONNECTION_STATE_CHANGED} or its state
     *                        or previous state is missing or unknown
     */
    static BluetoothHeadsetConnectionState parse(Intent intent) throws ParseException {
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
            throw new ParseException("Not a headset connection state change: " + intent.getAction());

        // The device is read as given, so a broadcast without it still parses, with a null device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The state extras are the BluetoothProfile ones; a missing extra gives -1, which toState
        // rejects.
        return new BluetoothHeadsetConnectionState(null, null, device,
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1)));
    }

    /**
     * Maps the four BluetoothProfile connection constants. STATE_DISCONNECTING has no counterpart
     * among the audio states, so this enum differs from BluetoothHeadsetAudioState's.
     */
    private static State toState(int state) throws ParseException {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return State.DISCONNECTED;
            case BluetoothProfile.STATE_CONNECTING:
                return State.CONNECTING;
            case BluetoothProfile.STATE_CONNECTED:
                return State.CONNECTED;
            case BluetoothProfile.STATE_DISCONNECTING:
                return State.DISCONNECTING;
            default:
                throw new ParseException("Unknown headset connection state: " + state);
        }
    }
}

/*
 * Turns a headset audio state-change broadcast into the headset it names, its new SCO audio state
 * and its previous one. parse rejects any other action and reads the device extra as given. It
 * maps both state extras through toState, which throws ParseException for any value outside the
 * three audio states. A returned value therefore always has two known states, though its device
 * may be null.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;

/**
 * A change of the audio (SCO) connection of a Bluetooth headset, as told by
 * {@link BluetoothHeadset#ACTION_AUDIO_STATE_CHANGED}.
 */
public final class BluetoothHeadsetAudioState
{
    public enum State { DISCONNECTED, CONNECTING, CONNECTED }

    private final BluetoothDevice mDevice;
    private final State mState;
    private final State mPreviousState;

    private BluetoothHeadsetAudioState(BluetoothDevice device, State state, State previousState) {
        mDevice = device;
        mState = state;
        mPreviousState = previousState;
    }

    /**
     * The headset whose audio connection changed; null if the broadcast named none.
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
     * @throws ParseException If the intent is not {@link BluetoothHeadset#ACTION_AUDIO_STATE_CHANGED}
     *                        or its state or previous state is missing or unknown
     */
    static BluetoothHeadsetAudioState parse(Intent intent) throws ParseException {
        if (!BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction()))
            throw new ParseException("Not a headset audio state change: " + intent.getAction());

        // Not checked, so a broadcast without the device extra still parses, with a null device.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Both states default to -1 when their extra is missing, and toState rejects that.
        return new BluetoothHeadsetAudioState(device,
                toState(intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1)));
    }

    /**
     * Only the three STATE_AUDIO constants of BluetoothHeadset are known here; profile connection
     * states belong to BluetoothHeadsetConnectionState.
     */
    private static State toState(int state) throws ParseException {
        switch (state) {
            case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
                return State.DISCONNECTED;
            case BluetoothHeadset.STATE_AUDIO_CONNECTING:
                return State.CONNECTING;
            case BluetoothHeadset.STATE_AUDIO_CONNECTED:
                return State.CONNECTED;
            default:
                throw new ParseException("Unknown headset audio state: " + state);
        }
    }
}

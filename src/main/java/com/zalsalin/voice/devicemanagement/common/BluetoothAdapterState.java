/*
 * Turns an adapter state-change broadcast into a value holding the new and the previous power
 * state. parse checks the action first, then maps both integer extras to State. Anything it cannot
 * map ends in a ParseException, so a returned value always carries two known states.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * A change of the local Bluetooth adapter's power state, as told by
 * {@link BluetoothAdapter#ACTION_STATE_CHANGED}.
 */
public final class BluetoothAdapterState
{
    public enum State { OFF, TURNING_ON, ON, TURNING_OFF }

    private final State mState;
    private final State mPreviousState;

    private BluetoothAdapterState(State state, State previousState) {
        mState = state;
        mPreviousState = previousState;
    }

    public State getState() {
        return mState;
    }

    public State getPreviousState() {
        return mPreviousState;
    }

    /**
     * @throws ParseException If the intent is not {@link BluetoothAdapter#ACTION_STATE_CHANGED} or
     *                        its state or previous state is missing or unknown
     */
    static BluetoothAdapterState parse(Intent intent) throws ParseException {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            throw new ParseException("Not an adapter state change: " + intent.getAction());

        // A missing extra reads as -1, which matches no case and so fails in toState like any
        // other unknown value.
        return new BluetoothAdapterState(toState(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)),
                toState(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1)));
    }

    /**
     * Maps the four BluetoothAdapter power constants one to one; every other value, including -1,
     * throws.
     */
    private static State toState(int state) throws ParseException {
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                return State.OFF;
            case BluetoothAdapter.STATE_TURNING_ON:
                return State.TURNING_ON;
            case BluetoothAdapter.STATE_ON:
                return State.ON;
            case BluetoothAdapter.STATE_TURNING_OFF:
                return State.TURNING_OFF;
            default:
                throw new ParseException("Unknown adapter state: " + state);
        }
    }
}

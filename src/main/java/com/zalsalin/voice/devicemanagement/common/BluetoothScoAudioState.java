/*
 * Turns a SCO audio state broadcast into an immutable value holding the new link state, the
 * previous link state and whether the intent is the sticky replay. parse is the only way to build
 * one. It checks the action, then maps both integer extras through toState. It throws
 * ParseException when either extra is missing or outside the four known values, so a built
 * instance always holds two non-null states.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Intent;
import android.media.AudioManager;

/**
 * A change of the Bluetooth SCO audio link, as told by the sticky
 * {@link AudioManager#ACTION_SCO_AUDIO_STATE_UPDATED}.
 */
public final class BluetoothScoAudioState
{
    /**
     * Mirrors the four AudioManager SCO audio constants one to one; toState is the only mapping
     * between them.
     */
    public enum State { ERROR, DISCONNECTED, CONNECTING, CONNECTED }

    private final State mState;
    private final State mPreviousState;
    private final boolean mInitialSticky;

    private BluetoothScoAudioState(State state, State previousState, boolean initialSticky) {
        mState = state;
        mPreviousState = previousState;
        mInitialSticky = initialSticky;
    }

    public State getState() {
        return mState;
    }

    public State getPreviousState() {
        return mPreviousState;
    }

    /**
     * True if this is the last state replayed when the receiver was registered, not a change.
     */
    public boolean isInitialSticky() {
        return mInitialSticky;
    }

    /**
     * @throws ParseException If the intent is not {@link AudioManager#ACTION_SCO_AUDIO_STATE_UPDATED}
     *                        or its state or previous state is missing or unknown
     */
    static BluetoothScoAudioState parse(Intent intent, boolean isInitialSticky) throws ParseException {
        // Checked first, so an unrelated intent reports its wrong action instead of failing later
        // as an unknown state.
        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()))
            throw new ParseException("Not a SCO audio state update: " + intent.getAction());

        // SCO_AUDIO_STATE_ERROR is -1, so a missing extra must read as something else
        return new BluetoothScoAudioState(
                toState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, Integer.MIN_VALUE)),
                toState(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, Integer.MIN_VALUE)),
                isInitialSticky);
    }

    private static State toState(int state) throws ParseException {
        // Example: a missing extra reads as Integer.MIN_VALUE, matches no case and ends in the
        // default branch's ParseException, while -1 maps to ERROR.
        switch (state) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return State.ERROR;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return State.DISCONNECTED;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return State.CONNECTING;
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return State.CONNECTED;
            default:
                throw new ParseException("Unknown SCO audio state: " + state);
        }
    }
}

/*
 * Contract between the call screen and CallPresenter. Every change the presenter wants shown
 * arrives as one method: name, call state, hold, controls, mute, recording, encryption, transfer,
 * web page and video. The view reports back only its attachment, whether the user is busy with it,
 * its activity and its video surface size.
 */
package com.welsanor.call;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebViewClient;

/**
 * The in-call screen as its presenter (CallPresenter) drives it.
 */
public interface CallView {

    /**
     * Gives the view the presenter it calls back into, such as through askVideoPermission's
     * callback.
     */
    void attachPresenter(CallPresenter presenter);

    /**
     * Whether the screen is still there to be shown to.
     */
    boolean isAttached();

    /**
     * Whether the user is busy with the screen (e.g. typing tones), so the controls stay.
     */
    boolean isInteractionLocked();

    Activity getActivity();

    void setNameText(String name);

    void clearNameText();

    /**
     * The name, state and duration of the call are shown anew.
     */
    void updateCallView();

    /**
     * The call runs (true) or is held (false).
     */
    void setPauseState(boolean running);

    /**
     * The call runs: its duration is shown.
     */
    void showCallRunning();

    /**
     * The call buttons are brought in line with the call's state (held, conference).
     */
    void updateCallButtons();

    /**
     * Unlike freezeControls, this takes the desired state directly.
     */
    void setControlsEnabled(boolean enabled);

    void showControlsOverlay();

    void hideControlsView();

    void refreshControls();

    /**
     * The controls do nothing until unfrozen.
     */
    void freezeControls();

    void unfreezeControls();

    void showMuted();

    void showUnmuted();

    void showRecording();

    void hideRecording();

    void showEncryptedIcon();

    void hideEncryptedIcon();

    /**
     * Takes a string resource id, not the text itself.
     */
    void showErrorMessage(int messageRes);

    void showTransferText(String text);

    /**
     * Both calls of a transfer are up: the transfer can be made.
     */
    void showTransferReady();

    /**
     * The call left this device (parked): the screen closes.
     */
    void closeCallView();

    /**
     * The caller supplies the WebViewClient, so link handling for the page is decided by the
     * presenter.
     */
    void loadWebPage(String url, WebViewClient client);

    void hideWebView();

    void showVideoSurface();

    void hideVideoSurface();

    /**
     * The video views are given to the engine anew.
     */
    void resetVideoView();

    void clearRemoteVideo();

    void setVideoEnabledView(boolean enabled);

    void refreshVideoState();

    /**
     * Stores a surface size that getVideoWidth and getVideoHeight return.
     */
    void setVideoSize(int width, int height);

    int getVideoWidth();

    int getVideoHeight();

    /**
     * What the far end did with video ("video_accepted", "video_declined"...).
     */
    void showRemoteVideoStatus(String state);

    /**
     * The far end turned its video on: ask the user to turn the camera on too.
     */
    void askVideoPermission(Context context, CallPresenter.PermissionCallback callback);
}

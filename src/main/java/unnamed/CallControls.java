/*
 * Lists what the in-call screen forwards to its presenter. start and destroy bracket the time the
 * screen is shown, and the other calls are made in between.
 */
package unnamed;

import android.widget.ImageView;

/**
 * What the in-call screen asks of its presenter: the controls of the call it shows.
 */
public interface CallControls {

    /**
     * The screen is shown: bring the controls in line with the call.
     */
    void start();

    /**
     * The screen goes away: stop what the presenter keeps running.
     */
    void destroy();

    void showControls();

    void toggleControls();

    /**
     * Hang up (a conference as a whole).
     */
    void endCall();

    /**
     * Turn the camera on or off, asking the far end where needed.
     */
    void handleVideoToggle();

    void toggleRecording();

    void updateRecordState();

    /**
     * Tell the screen the id of the call (for support).
     */
    void reportCallId();

    /**
     * Hold or resume the call, or leave or enter its conference.
     */
    void toggleCallState();

    void toggleMute();

    boolean isEncrypted();

    /**
     * Join this call with the call it is being transferred to or from.
     */
    void transferCall();

    /**
     * Park the call on a free parking line.
     */
    void parkCall();

    /**
     * Lock or unlock the controls.
     */
    void toggleOnHold();

    /**
     * Takes the screen's own ImageView, so the presenter fills it directly rather than returning a
     * picture.
     */
    void loadContactImage(ImageView avatarImageView);

    /**
     * The screen's listener is in place.
     */
    void onListenerReady();
}

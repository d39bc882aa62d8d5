/*
 * Decides whether sign-out may kill the process: never on a special device, and not while the
 * audio mode shows a call in progress.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Whether "Exit" (sign out and leave) may end the app's process. A shared device keeps the app
 * running for the next user, and a call still on the line (the audio is in call or communication
 * mode) must not be cut.
 */
public final class ExitPolicy {

    private ExitPolicy() {
    }

    public static boolean shouldKillProcess(Context context) {
        if (FeatureFlags.isSpecialDevice()) {
            return false;
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Without an audio service no call mode can be read, so killing the process is allowed.
        if (audioManager == null) {
            return true;
        }
        int mode = audioManager.getMode();
        return mode != AudioManager.MODE_IN_CALL && mode != AudioManager.MODE_IN_COMMUNICATION;
    }
}

/*
 * Reads the ringer mode from AudioManager on every check, so a change of the switch counts at
 * once; the single instance holds no state.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;

/**
 * Follows the phone's ringer switch for incoming calls: ring only in normal mode, vibrate in
 * normal and vibrate mode, neither when silent.
 */
public final class RingerPolicy {

    private static final RingerPolicy instance = new RingerPolicy();

    private RingerPolicy() {
    }

    public static RingerPolicy getInstance() {
        return instance;
    }

    private static int ringerMode(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // With no AudioManager the mode counts as normal, so both ringing and vibrating are
        // allowed.
        return audioManager != null ? audioManager.getRingerMode() : AudioManager.RINGER_MODE_NORMAL;
    }

    public boolean isRingAllowed(Context context) {
        return ringerMode(context) == AudioManager.RINGER_MODE_NORMAL;
    }

    public boolean isVibrateAllowed(Context context) {
        return ringerMode(context) != AudioManager.RINGER_MODE_SILENT;
    }
}

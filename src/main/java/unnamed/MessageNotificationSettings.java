/*
 * Reads the new-message notification choices from the app's default shared preferences through one
 * instance created when the class loads. Nothing here writes them. Each call reads the stored
 * value afresh, so a change made in settings applies on the next call.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * The user's choices for new-message notifications: the sound, and whether to sound and vibrate.
 */
public final class MessageNotificationSettings {

    private static final String SOUND = "com.welsanor.messaging.notification.SOUND";
    private static final String SOUND_ENABLED = "com.welsanor.messaging.notification.SOUND_ENABLED";
    private static final String VIBRATION_ENABLED = "com.welsanor.messaging.notification.VIBRATION_ENABLED";
    private static final MessageNotificationSettings instance = new MessageNotificationSettings();

    private MessageNotificationSettings() {
    }

    public static MessageNotificationSettings getInstance() {
        return instance;
    }

    /**
     * The chosen sound, the system's notification sound until one is chosen.
     */
    public Uri getMessageSound(Context context) {
        // The sound is stored as a Uri string and parsed on every call; only an absent key gives
        // the system default.
        String sound = PreferenceManager.getDefaultSharedPreferences(context).getString(SOUND, null);
        return sound != null ? Uri.parse(sound) : Settings.System.DEFAULT_NOTIFICATION_URI;
    }

    public boolean isSoundEnabled(Context context) {
        // Both switches default to true, so a user who never opened the settings gets both sound
        // and vibration.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SOUND_ENABLED, true);
    }

    public boolean isVibrationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(VIBRATION_ENABLED, true);
    }
}

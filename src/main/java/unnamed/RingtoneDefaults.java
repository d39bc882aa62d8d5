/*
 * Returns, as a string, the system settings URI that stands for the phone's current default
 * ringtone, so it follows any later change of that default.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

/**
 * The ringtone calls ring with until the user picks one: the phone's default ringtone.
 */
public final class RingtoneDefaults {

    private RingtoneDefaults() {
    }

    public static String getDefaultRingtoneUri(Context context) {
        return Settings.System.DEFAULT_RINGTONE_URI.toString();
    }
}

/*
 * A process-wide flag, set through setExternalAlert, picks which system default URI getRingtoneUri
 * returns; the flag keeps its last value until it is set again.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

/**
 * Which tone an incoming call rings with: a call the PBX marks as coming from outside
 * ("Alert-Info: <External>") rings with the notification tone, any other with the ringtone.
 */
public final class RingtoneHelper {

    /**
     * Volatile, so a value written on one thread is seen at once by a reader on another.
     */
    private static volatile boolean externalAlert;

    private RingtoneHelper() {
    }

    public static void setExternalAlert(boolean external) {
        externalAlert = external;
    }

    public static Uri getRingtoneUri(Context context) {
        return externalAlert ? Settings.System.DEFAULT_NOTIFICATION_URI : Settings.System.DEFAULT_RINGTONE_URI;
    }
}

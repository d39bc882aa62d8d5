/*
 * Gives fixed answers to which call codecs to enable, one static check per codec. Every check
 * takes a Context, but only the H.264 answer varies: it follows the media library's video
 * capability.
 */
package unnamed;

import android.content.Context;

import org.linphone.mediastream.Version;

/**
 * The codecs this app offers in calls. Narrowband G.711 and wideband G.722 always; G.729 and
 * iLBC are not offered (G.729 needs a licence this app does not have); H.264 video when the
 * device can do video.
 */
public final class CodecSupport {

    /**
     * Private, so the class is used only through its static checks.
     */
    private CodecSupport() {
    }

    public static boolean isPcmuEnabled(Context context) {
        return true;
    }

    public static boolean isPcmaEnabled(Context context) {
        return true;
    }

    public static boolean isG722Enabled(Context context) {
        return true;
    }

    public static boolean isG729Enabled(Context context) {
        return false;
    }

    public static boolean isIlbcEnabled(Context context) {
        return false;
    }

    public static boolean isH264Enabled(Context context) {
        return Version.isVideoCapable();
    }
}

// Stand-in for the org.linphone.mediastream.Version SDK class (our own code, no media, no network).
package org.linphone.mediastream;

public class Version {
    /** The stand-in does no media processing, so no device is too slow for it. */
    public static boolean hasFastCpu() {
        return true;
    }

    /** Video calls are signalled like audio ones; no device lacks what the stand-in needs. */
    public static boolean isVideoCapable() {
        return true;
    }
}

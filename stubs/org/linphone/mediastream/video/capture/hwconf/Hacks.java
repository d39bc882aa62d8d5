// Stand-in for the org.linphone.mediastream.video.capture.hwconf.Hacks SDK class (our own code, no media, no network).
package org.linphone.mediastream.video.capture.hwconf;

public class Hacks {
    /** No device needs software volume, since the stand-in plays no audio. */
    public static boolean needSoftvolume() {
        return false;
    }
}

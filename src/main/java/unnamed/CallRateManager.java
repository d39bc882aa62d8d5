/*
 * Turns the call rate setting into the engine's net bandwidth limits. Rate 0 writes 128 to both
 * download_bw and upload_bw, and every other rate, not only 1, writes 0 to both.
 */
package unnamed;

import org.linphone.core.Config;
import org.linphone.core.Core;

/**
 * The call rate setting: 1 lets calls use the bandwidth the network gives, 0 keeps them to a low
 * rate for poor links.
 */
public final class CallRateManager {

    private static final int LOW_RATE_KBITS = 128;

    private CallRateManager() {
    }

    public static void applyCallRate(int rate, Core core) {
        Config config = core.getConfig();
        int limit = rate == 0 ? LOW_RATE_KBITS : 0;
        config.setInt("net", "download_bw", limit);
        config.setInt("net", "upload_bw", limit);
    }
}

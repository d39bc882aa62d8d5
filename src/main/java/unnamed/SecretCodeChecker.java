/*
 * Answers whether secret dial codes may be used: true only when neither the restricted-app flag
 * nor the special-device flag is set.
 */
package unnamed;

import android.content.Context;

/**
 * Secret dial codes (which open hidden settings once the login unlocked them) work only in an
 * unrestricted build on a personal device.
 */
public final class SecretCodeChecker {

    private SecretCodeChecker() {
    }

    public static boolean isEnabled(Context context) {
        return !FeatureFlags.isRestrictedApp() && !FeatureFlags.isSpecialDevice();
    }
}

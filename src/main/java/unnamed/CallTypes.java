/*
 * Picks the owner key that call history is filed under: the fixed "device" key on a special
 * device, otherwise the signed-in profile's key from Profile.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.profile.Profile;

/**
 * Whose history a call goes into: the profile signed in when it ended. A special (shared) device
 * keeps one history for the device, whoever is signed in.
 */
public final class CallTypes {

    private static final String DEVICE_OWNER = "device";

    private CallTypes() {
    }

    public static String resolve(Context context, boolean specialDevice) {
        return specialDevice ? DEVICE_OWNER : Profile.getProfileKey(context);
    }
}

package unnamed;

import android.content.Context;

/**
 * Makes the new statuses and steps the status screens add.
 */
public interface StatusProvider {

    /**
     * A status without an id (so saving adds it), with a default name.
     */
    MatchingStatus createStatus(Context context);

    /**
     * A new step of the given type ("dial", "voicemail" or "hangup") with the given number.
     */
    StatusStep createStep(String type, int number);
}

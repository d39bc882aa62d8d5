/*
 * Maps a numeric presence code to a resource string by scanning State.values() for the entry whose
 * code matches, then reading that entry's status resource.
 */
package unnamed;

import android.content.Context;

import com.welsanor.frsiplibrary.presence.State;

/**
 * The status text a presence state shows when the user has written none: the state's own name
 * ("Available", "Meeting"…). An unknown state reads as Available.
 */
public final class PresenceStatusText {

    private PresenceStatusText() {
    }

    public static String forState(int state, Context context) {
        // The first state whose code matches wins.
        for (State candidate : State.values()) {
            if (candidate.getState() == state) {
                return context.getString(candidate.getStatus());
            }
        }
        return context.getString(State.AVAILABLE.getStatus());
    }
}

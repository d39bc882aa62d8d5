/*
 * Lists the presence states with their wire codes and resource ids; PresenceHelper sends
 * getState() as the code and maps codes to and from standard modes. The code, not the ordinal, is
 * what travels, so constants can be reordered, but their codes must stay as they are for other
 * clients to read them.
 */
package com.welsanor.frsiplibrary.presence;

import com.welsanor.frsiplibrary.R;

/**
 * Presence states the user can pick, with the code sent to the server, the shown name, the
 * identifier used in status texts, the icon and the line drawn beside it (full and short).
 */
public enum State {
    /**
     * The codes run 1, 2 and 4 to 8; no constant uses 3, so a loop matching getState() finds
     * nothing for 3.
     */
    AVAILABLE(1, R.string.presence_available, R.string.presence_available_id, R.drawable.ic_presence_available,
            R.drawable.ic_presence_line_available, R.drawable.ic_presence_line_short_available),
    BREAK(2, R.string.presence_break, R.string.presence_break_id, R.drawable.ic_presence_break,
            R.drawable.ic_presence_line_break, R.drawable.ic_presence_line_short_break),
    OFF_WORK(4, R.string.presence_off_work, R.string.presence_off_work_id, R.drawable.ic_presence_off_work,
            R.drawable.ic_presence_line_off_work, R.drawable.ic_presence_line_short_off_work),
    MEETING(5, R.string.presence_meeting, R.string.presence_meeting_id, R.drawable.ic_presence_meeting,
            R.drawable.ic_presence_line_meeting, R.drawable.ic_presence_line_short_meeting),
    VACATION(6, R.string.presence_vacation, R.string.presence_vacation_id, R.drawable.ic_presence_vacation,
            R.drawable.ic_presence_line_vacation, R.drawable.ic_presence_line_short_vacation),
    LONG_BREAK(7, R.string.presence_long_break, R.string.presence_long_break_id, R.drawable.ic_presence_long_break,
            R.drawable.ic_presence_line_long_break, R.drawable.ic_presence_line_short_long_break),
    /**
     * PresenceHelper treats only this code as unavailable when it broadcasts a change.
     */
    OFFLINE(8, R.string.presence_offline, R.string.presence_offline_id, R.drawable.ic_presence_offline,
            R.drawable.ic_presence_line_offline, R.drawable.ic_presence_line_short_offline);

    private final int state;
    /**
     * A string resource id of the shown name, not the text itself.
     */
    private final int status;
    /**
     * Also a string resource id, separate from the shown name.
     */
    private final int identifier;
    private final int imageResource;
    private final int lineResource;
    private final int shortLineResource;

    State(int state, int status, int identifier, int imageResource, int lineResource, int shortLineResource) {
        this.state = state;
        this.status = status;
        this.identifier = identifier;
        this.imageResource = imageResource;
        this.lineResource = lineResource;
        this.shortLineResource = shortLineResource;
    }

    public int getState() {
        return state;
    }

    public int getStatus() {
        return status;
    }

    public int getIdentifier() {
        return identifier;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getLineResource() {
        return lineResource;
    }

    public int getShortLineResource() {
        return shortLineResource;
    }
}

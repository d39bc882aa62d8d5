/*
 * Each constant holds its tab position and, for a detail screen, the list screen it belongs to.
 * The three methods use only those two fields to decide which way a transition slides, whether a
 * screen opens beside another, and whether it animates.
 */
package org.linphone;

/**
 * The screens of the main activity. Each sits under one bottom tab (its position, left to right);
 * a detail screen also names the list it details, and on a tablet it opens in the pane to that
 * list's right.
 */
public enum FragmentsAvailable {
    DIALER(0),
    HISTORY(1),
    HISTORY_DETAIL(1, HISTORY),
    ALARM_HISTORY(1),
    ALARM_HISTORY_DETAILS(1, ALARM_HISTORY),
    ANNOUCEMENT(1),
    ANNOUCEMENT_DETAILS(1, ANNOUCEMENT),
    CONTACTS(2),
    CONTACT(2, CONTACTS),
    FRSIPCONTACTOPTIONS(2, CONTACTS),
    CONTACTS_CORP(2),
    CONTACTS_CORP_DETAIL(2, CONTACTS_CORP),
    CHAT(3),
    CHATLIST(3),
    PRIVATE_GROUPS(3),
    PUBLIC_GROUPS(3),
    TALK(3),
    ABOUT_INSTEAD_OF_CHAT(3),
    SETTINGS(4),
    ACCOUNT_SETTINGS(4, SETTINGS),
    MYSTATUS(4),
    STATUSMANAGER(4),
    STEPSACTIVITY(4, STATUSMANAGER),
    TIMESLOTEDITOR(4, STATUSMANAGER),
    ABOUT(4),
    ABOUT_INSTEAD_OF_SETTINGS(4);

    private final int position;
    private final FragmentsAvailable list;

    FragmentsAvailable(int position) {
        this(position, null);
    }

    FragmentsAvailable(int position, FragmentsAvailable list) {
        this.position = position;
        this.list = list;
    }

    /**
     * A screen further right slides in from the right; under the same tab, a detail lies to the
     * right of its list.
     */
    public boolean isRightOf(FragmentsAvailable other) {
        if (other == null) {
            return false;
        }
        // Example: HISTORY_DETAIL against HISTORY is true (same tab 1, and its list is HISTORY).
        // CONTACT against FRSIPCONTACTOPTIONS is false in both directions, since neither is the
        // other's list. SETTINGS against DIALER is true because 4 > 0.
        return position > other.position || (position == other.position && list == other);
    }

    /**
     * A detail screen opens beside the list it details (the tablet's second pane).
     */
    public boolean shouldAddItselfToTheRightOf(FragmentsAvailable other) {
        // Only a screen's own list qualifies: STEPSACTIVITY opens beside STATUSMANAGER, but not
        // beside TIMESLOTEDITOR or SETTINGS.
        return list != null && list == other;
    }

    /**
     * Top-level screens slide when left; a detail pane is replaced in place.
     */
    public boolean shouldAnimate() {
        return list == null;
    }
}

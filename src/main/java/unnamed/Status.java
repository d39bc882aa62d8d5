/*
 * Holds the state that the status list and the steps screen share, all in static fields: which
 * status is open, its name and steps, whether it is new or already on the server, and whether it
 * is saved as it stands. Every screen reads and writes the same fields, so only one status can be
 * open at a time.
 */
package unnamed;

import org.linphone.StatusStep;

import java.util.ArrayList;

/**
 * The status open in the status screens: the status list (StatusFragment) chooses it and the
 * steps screen (StatusStepsFragment) shows and edits it, its steps and its name.
 */
public final class Status {

    /** The status being shown or edited; null while none is chosen. */
    public static MyStatus currentStatus;
    /** A status made with "add", until it is saved on the server. */
    public static MyStatus newStatus;
    /** The name of the current status, as the user last typed it. */
    public static String currentStatusName = "";
    /** The steps of the current status (the same list as its steps). */
    public static ArrayList<StatusStep> currentSteps = new ArrayList<StatusStep>();
    /** The current status is new: it is added on the server when saved, not changed there. */
    public static boolean isNewStatus;
    /** The current status is one the server already has. */
    public static boolean isExistingStatus;
    /** True once the current status is saved as it stands; false while it holds unsaved changes. */
    public static boolean nameChanged;

    /**
     * No instances are made; all the state is static.
     */
    private Status() {
    }
}

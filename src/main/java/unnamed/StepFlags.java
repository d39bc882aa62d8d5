/*
 * Static flags shared by the steps screen and the step editor, holding one set of values for
 * whichever status is open.
 */
package unnamed;

/**
 * State of the steps of the status in the steps screen.
 */
public final class StepFlags {

    /** The steps belong to a status the server does not have yet. */
    public static boolean stepNew;
    /** The steps are saved on the server as they stand; a change made in the step editor clears it. */
    public static boolean stepSaved;

    private StepFlags() {
    }
}

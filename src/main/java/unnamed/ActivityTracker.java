/*
 * A single callback, refresh, with no arguments and no result; what it checks again is left to the
 * implementation.
 */
package unnamed;

/**
 * Keeps track of whether a screen of the app is in front. The main screen asks it to look again
 * when it pauses and when it resumes.
 */
public interface ActivityTracker {

    void refresh();
}

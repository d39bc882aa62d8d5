/*
 * Implemented by whatever can resolve resource ids; the caller passes the id and the format
 * arguments.
 */
package unnamed;

/**
 * Looks up a string resource, formatted with the given arguments.
 */
public interface StringGrabber {
    String getString(int resId, Object... args);
}

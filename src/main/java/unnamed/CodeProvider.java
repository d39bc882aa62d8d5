/*
 * Declares a source of a single int value, read through getValue.
 */
package unnamed;

public interface CodeProvider {
    int getValue();
}

/*
 * Declares a source of a single int, read through getNumber.
 */
package unnamed;

public interface NumberProvider {
    int getNumber();
}

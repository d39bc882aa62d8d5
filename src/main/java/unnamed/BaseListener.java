/*
 * This is the single call a view makes on its presenter once it is visible.
 */
package unnamed;

/**
 * A presenter that its view starts when the view comes on screen.
 */
public interface BaseListener {
    void start();
}

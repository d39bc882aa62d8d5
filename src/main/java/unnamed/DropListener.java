/*
 * A single callback taking the dragged row's start and drop positions.
 */
package unnamed;

/**
 * Told where a row dragged in a DragNDropListView was dropped.
 */
public interface DropListener {
    void onDrop(int from, int to);
}

/*
 * A pair of no-argument callbacks that bracket one drag of a list row.
 */
package unnamed;

/**
 * A row of a list that can be dragged: told when the drag picks it up and when it lets it go.
 */
public interface ItemTouchViewHolder {

    void onItemSelected();

    void onItemClear();
}

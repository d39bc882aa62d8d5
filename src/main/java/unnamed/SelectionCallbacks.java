/*
 * Row taps are reported by position and menu choices by menu id; each answers whether it was
 * handled.
 */
package unnamed;

/**
 * Taps on the rows of a list that can select several rows; each returns whether it was handled.
 */
public interface SelectionCallbacks {
    boolean onItemClick(int position);

    boolean onItemLongClick(int position);

    boolean onMenuItemSelected(int menuId);
}

package unnamed;

import java.util.Set;

/**
 * A Listener that can also report its current items as a set.
 */
public interface ItemSource extends Listener {
  /** @return A set of the items in this item source. */
  Set<Item> getItems();

}

/*
 * Positions are those of the shown rows; ProfileListAdapter calls isSelected with its row
 * positions. saveInstanceState lets the presenter store its state in the given bundle.
 */
package unnamed;

import android.os.Bundle;

/**
 * Keeps the saved login profiles shown by a {@link ProfileListView} and which of them are
 * selected; deletes the selected ones.
 */
public interface ProfilePresenter<H, P> {
    /**
     * Loads the profiles and shows them.
     */
    void start();

    void toggleSelection(int position);

    boolean isSelected(int position);

    void deleteSelected();

    void onActionModeDestroyed();

    boolean onMenuItemSelected(int menuId);

    /**
     * Whether profiles were deleted since the screen opened.
     */
    boolean isModified();

    void saveInstanceState(Bundle outState);

    /**
     * Lets go of the view and the host.
     */
    void release();
}

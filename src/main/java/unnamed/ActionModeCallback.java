/*
 * Connects the contextual action bar of a ProfileListFragment to its presenter. Creating the mode
 * inflates the profile menu, and the delete item asks the presenter to delete the selected
 * profiles. Tearing the mode down notifies the presenter and clears the fragment's stored action
 * mode. Each presenter access throws UninitializedPropertyAccessException if the fragment's
 * presenter was never set.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import android.view.Menu;

import androidx.appcompat.view.ActionMode;

import com.welsanor.frsiplibrary.R;

import android.view.MenuInflater;
import android.view.MenuItem;


public final class ActionModeCallback implements ActionMode.Callback {

    public final ProfileListFragment this$0;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        if (mode != null) {
            MenuInflater inflater = mode.getMenuInflater();
            if (inflater != null) {
                inflater.inflate(R.menu.menu_profile, menu);
            }
        }

        // Returning false when no mode is given cancels the start of the action mode; the menu is
        // inflated only when both the mode and its inflater exist.
        return mode != null;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework that the menu was not changed while preparing.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Only the delete item is handled and returns true; any other item returns false so it can
        // be handled elsewhere.
        if (item.getItemId() == R.id.action_delete) {
            ProfilePresenter presenter = ProfileListFragment.access$getPresenter$p(this.this$0);
            if (presenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
            }

            presenter.deleteSelected();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        Logger.debug("onDestroyActionMode");
        ProfilePresenter presenter = ProfileListFragment.access$getPresenter$p(this.this$0);
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        presenter.onActionModeDestroyed();
        // Nulling the fragment's actionMode is what ends selection mode, because
        // isSelectionModeActive checks that field; without this, taps would keep toggling
        // selection.
        ProfileListFragment.access$setActionMode$p(this.this$0, null);
    }

    public ActionModeCallback(ProfileListFragment $outer) {
        this.this$0 = $outer;
    }
}

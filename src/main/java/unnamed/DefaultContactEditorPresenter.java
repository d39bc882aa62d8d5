/*
 * Only the toolbar colour resource is overridden; all editing behaviour comes from
 * ContactEditorFragment.
 */
package unnamed;

import com.welsanor.frsipMobile.R;

/**
 * The app's legacy contact editor: the shared editor under the app's primary colour.
 */
public class DefaultContactEditorPresenter extends ContactEditorFragment {
    @Override
    public int getToolbarColor() {
        return R.color.colorPrimary;
    }
}

/*
 * Splits the profile list screen into two groups of hooks. One group builds and binds views and is
 * used by ProfileListAdapter. The other covers selection mode and is driven by a presenter. The
 * generic types H and P let the screen choose its own view classes.
 */
package unnamed;

import android.app.Activity;

import com.welsanor.frsiplibrary.profile.LoginCredentials;

import java.util.List;

/**
 * The list of saved login profiles: H is the view of a server's header, P the view of a profile.
 * Rows are bound by the list, selection is kept by the presenter.
 */
public interface ProfileListView<H, P> extends PresenterOwner<H, P> {
    Activity getActivity();

    P createProfileView();

    H createServerHeaderView();

    void bindProfileView(P view, LoginCredentials profile);

    void bindServerHeader(H view, String server);

    void setProfileActivated(P view, boolean activated);

    boolean isDragEnabled(int position);

    void onItemDismiss(int position);

    void showProfiles(List<LoginCredentials> profiles);

    boolean canStartSelection(int position);

    boolean isSelectionModeActive();

    void enterSelectionMode(String title);

    void updateSelectionModeTitle(String title);

    void onSelectionModeEnded();
}

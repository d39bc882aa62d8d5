/*
 * Lists saved login profiles in a RecyclerView and acts as the view for a ProfilePresenter. The
 * presenter is injected through setPresenter and supplies profiles through showProfiles. The
 * fragment owns the support ActionMode whose presence means selection mode is on. A tap outside
 * selection mode picks a profile: an encrypted one has its password decrypted on a background
 * thread first, then finishWithProfile, on the UI thread, returns it with the presenter's modified
 * flag as the activity result. The adapter and the action-mode callback are created lazily. The
 * action mode's active flag and title are saved and restored with instance state.
 */
package unnamed;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import com.welsanor.frsiplibrary.R;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsiplibrary.activities.profile.ProfileView;
import com.welsanor.frsiplibrary.activities.profile.ServerHeaderView;
import com.welsanor.frsiplibrary.profile.LoginCredentials;
import com.welsanor.frsiplibrary.utilities.crypto.Cryptor;

import java.util.List;

import kotlin.LazyKt;

import org.jetbrains.anko.AnkoAsyncContext;
import org.jetbrains.anko.AsyncKt;

public class ProfileListFragment extends Fragment
    implements PresenterOwner<ServerHeaderView, ProfileView>,
    ProfileListView<ServerHeaderView, ProfileView>, SelectionCallbacks {

    /**
     * The companion declares no members.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Assigned only through setPresenter, which ignores null; until then every method below that
     * reads it throws UninitializedPropertyAccessException.
     */
    public ProfilePresenter<ServerHeaderView, ProfileView> presenter;
    /**
     * Built by createAdapter on the first getAdapter call, so the fragment arguments are read at
     * that moment, not in the constructor.
     */
    public final Lazy adapter$delegate;
    public RecyclerView recyclerView;
    /**
     * A single ActionModeCallback is created on first use and reused for every action mode this
     * fragment starts.
     */
    public final Lazy actionModeCallback$delegate;
    /**
     * Non-null exactly while selection mode is active. It is set by enterSelectionMode or by
     * restoring state, and cleared by ActionModeCallback.onDestroyActionMode through
     * access$setActionMode$p.
     */
    public ActionMode actionMode;

    public ProfileListFragment() {
        ProfileListFragment fragment = this;
        adapter$delegate = LazyKt.lazy(() -> createAdapter(fragment));
        actionModeCallback$delegate = LazyKt.lazy(() -> createActionModeCallback(fragment));
    }

    /**
     * Static accessors that let ActionModeCallback read the presenter and reset actionMode.
     */
    public static final ProfilePresenter access$getPresenter$p(ProfileListFragment fragment) {
        return fragment.presenter;
    }

    public static final void access$setActionMode$p(ProfileListFragment fragment, ActionMode actionMode) {
        fragment.actionMode = actionMode;
    }

    public static final ActionModeCallback createActionModeCallback(ProfileListFragment fragment) {
        return new ActionModeCallback(fragment);
    }

    public static final ProfileListAdapter<ServerHeaderView, ProfileView> createAdapter(ProfileListFragment fragment) {
        Bundle arguments = fragment.getArguments();
        // The flag is true only when arguments exist and hold that boolean as true; no arguments
        // or a missing key both give false.
        return new ProfileListAdapter<>(fragment, fragment,
                arguments != null
                && arguments.getBoolean("com.welsanor.frsiplibrary.activities.profile.FrsipProfileFragment.EXTRA_SHOW_SERVER"));
    }

    // Runs on a background thread: unlocks the profile, then finishes on the UI thread
    public static final Unit applyProfileInBackground(LoginCredentials credentials, FragmentActivity activity,
            ProfileListFragment fragment, AnkoAsyncContext $this$doAsyncResult) {
        Intrinsics.checkNotNullParameter($this$doAsyncResult, "$this$doAsyncResult");
        credentials.decryptPassword(Cryptor.Companion.getInstance(activity));
        // Finishing touches the activity and the presenter, so the result is handed back to the UI
        // thread instead of being built on the worker thread.
        activity.runOnUiThread(() -> finishWithProfileOnUiThread(fragment, activity, credentials));
        return Unit.INSTANCE;
    }

    public static final void finishWithProfileOnUiThread(ProfileListFragment fragment, FragmentActivity activity,
            LoginCredentials credentials) {
        fragment.finishWithProfile(activity, credentials);
    }

    @Override
    public void setPresenter(ProfilePresenter<ServerHeaderView, ProfileView> presenter) {
        // A null presenter is logged and ignored, leaving any earlier presenter in place.
        if (presenter != null) {
            this.presenter = presenter;
        } else {
            Logger.warn("trying to setPresenter to null");
        }
    }

    @Override
    public void bindProfileView(ProfileView view, LoginCredentials profile) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(profile, "profile");
        view.setProfile(profile);
    }

    @Override
    public void setProfileActivated(ProfileView view, boolean activated) {
        Intrinsics.checkNotNullParameter(view, "view");
        view.setActivated(activated);
    }

    @Override
    public void bindServerHeader(ServerHeaderView view, String server) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(server, "server");
        view.setText(server);
    }

    @Override
    public ProfileView createProfileView() {
        FragmentActivity activity = this.getActivity();
        // The activity is null when the fragment is not attached; view creation then fails with a
        // RuntimeException. The same applies to createServerHeaderView.
        if (activity == null) {
            throw new RuntimeException("cannot get activity");
        }

        return new ProfileView(activity);
    }

    @Override
    public ServerHeaderView createServerHeaderView() {
        FragmentActivity activity = this.getActivity();
        if (activity == null) {
            throw new RuntimeException("cannot get activity");
        }

        return new ServerHeaderView(activity);
    }

    @Override
    public boolean isDragEnabled(int position) {
        // Every position may be dragged, whatever its index.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment take part in the host's options menu.
        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile_picker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Throws unless the view exists and holds R.id.recyclerView.
        super.onActivityCreated(savedInstanceState);
        View view = this.getView();
        if (view != null) {
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            if (recyclerView != null) {
                this.recyclerView = recyclerView;
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), 1));
                // This is where the lazy adapter is first created, reading the arguments.
                recyclerView.setAdapter(this.getAdapter());

                // Restore the selection mode that was active before the state was saved
                if (savedInstanceState != null && savedInstanceState.getBoolean("bundle_key_action_mode_state")) {
                    FragmentActivity activity = this.getActivity();
                    AppCompatActivity appCompatActivity =
                            activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
                    // If the host is not an AppCompatActivity, restoredMode is null and selection
                    // mode is silently not restored.
                    ActionMode restoredMode = appCompatActivity != null
                            ? appCompatActivity.startSupportActionMode(this.getActionModeCallback())
                            : null;
                    this.actionMode = restoredMode;
                    if (restoredMode != null) {
                        // The title was written by onSaveInstanceState under the matching key.
                        restoredMode.setTitle(savedInstanceState.getString("bundle_key_action_mode_title"));
                    }
                }
                return;
            }
        }

        // Reached when the view is missing or has no view with R.id.recyclerView.
        throw new RuntimeException("unable to initialize recycler view");
    }

    public final ProfileListAdapter<ServerHeaderView, ProfileView> getAdapter() {
        return (ProfileListAdapter<ServerHeaderView, ProfileView>) this.adapter$delegate.getValue();
    }

    public final ProfilePresenter<ServerHeaderView, ProfileView> getPresenterOrNull() {
        return this.presenter;
    }

    @Override
    public boolean onItemClick(int position) {
        // In selection mode a tap toggles the item's selection; otherwise it uses the profile at
        // that position. Both paths return true, marking the click as consumed.
        if (this.isSelectionModeActive()) {
            ProfilePresenter<ServerHeaderView, ProfileView> presenter = this.presenter;
            if (presenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
            }

            presenter.toggleSelection(position);
        } else {
            this.useProfile(this.getAdapter().getProfile(position));
        }

        return true;
    }

    @Override
    public boolean onItemLongClick(int position) {
        // A long press starts selecting only when no action mode exists; otherwise it returns
        // false, so the press is left unconsumed.
        if (this.canStartSelection(position)) {
            ProfilePresenter<ServerHeaderView, ProfileView> presenter = this.presenter;
            if (presenter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
            }

            presenter.toggleSelection(position);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void enterSelectionMode(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        FragmentActivity activity = this.getActivity();
        // A host that is not an AppCompatActivity gets an IllegalArgumentException naming its
        // class, or "null" when the fragment is detached.
        AppCompatActivity appCompatActivity = activity instanceof AppCompatActivity ? (AppCompatActivity) activity : null;
        if (appCompatActivity == null) {
            StringBuilder message = new StringBuilder().append("enterSelectionMode error: current activity is not AppCompatActivity: ");
            Activity currentActivity = this.getActivity();
            throw new IllegalArgumentException(message.append(currentActivity != null ? currentActivity.getLocalClassName() : null).toString());
        } else {
            // If startSupportActionMode returns null, the following updateSelectionModeTitle call
            // throws, because it requires actionMode.
            this.actionMode = appCompatActivity.startSupportActionMode(this.getActionModeCallback());
            this.updateSelectionModeTitle(title);
        }
    }

    @Override
    public boolean isSelectionModeActive() {
        return this.actionMode != null;
    }

    @Override
    public boolean canStartSelection(int position) {
        // The position is ignored: selection can begin only when no selection mode is running.
        return !this.isSelectionModeActive();
    }

    @Override
    public void onItemDismiss(int position) {
        this.getAdapter().removeItem(position);
    }

    @Override
    public void onSelectionModeEnded() {
        ActionMode actionMode = this.actionMode;
        if (actionMode != null) {
            // finish leads to ActionModeCallback.onDestroyActionMode, which notifies the presenter
            // and nulls actionMode, so the field is not cleared here.
            actionMode.finish();
        }
    }

    @Override
    public void updateSelectionModeTitle(String title) {
        Intrinsics.checkNotNullParameter(title, "title");
        Logger.debug("updateSelectionModeTitle: " + title);
        ActionMode actionMode = this.actionMode;
        // Precondition: an action mode must exist, otherwise this throws
        // IllegalArgumentException("Failed requirement.").
        if (actionMode == null) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        actionMode.setTitle(title);
        // invalidate makes the framework call onPrepareActionMode again, so the menu can refresh.
        actionMode.invalidate();
    }

    @Override
    public void showProfiles(List<LoginCredentials> profiles) {
        Intrinsics.checkNotNullParameter(profiles, "profiles");
        this.getAdapter().setProfiles(profiles);
    }

    public final ActionMode.Callback getActionModeCallback() {
        return (ActionMode.Callback) this.actionModeCallback$delegate.getValue();
    }

    public void useProfile(LoginCredentials profile) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        FragmentActivity activity = this.getActivity();
        // When detached, the profile is dropped with only an error log and no result is set.
        if (activity == null) {
            Logger.error("useProfile error: unable to get activity for the fragment");
            return;
        }
        // Encrypted profiles take the asynchronous decrypt path and finish later on the UI thread;
        // plain ones finish immediately on the calling thread.
        if (profile.isEncrypted()) {
            ProfileListFragment fragment = this;
            AsyncKt.doAsync(this, null,
                    (Function1<AnkoAsyncContext<ProfileListFragment>, Unit>) context -> applyProfileInBackground(profile, activity, fragment, context));
            return;
        }
        this.finishWithProfile(activity, profile);
    }

    public final void finishWithProfile(Activity activity, LoginCredentials applyProfile) {
        StringBuilder message = new StringBuilder().append("finishActivityWithProfile, modified: ");
        ProfilePresenter<ServerHeaderView, ProfileView> presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }
        Logger.debug(message.append(presenter.isModified()).append(", applyProfile: ").append(applyProfile).toString());
        Intent intent = new Intent();
        intent.putExtra("profile_key", applyProfile);
        presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }
        // isModified is read a second time here, so the extra reflects the presenter's state at
        // this point.
        intent.putExtra("profiles_modified_key", presenter.isModified());
        // The result must be set before finish so that the calling activity receives it.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        StringBuilder message = new StringBuilder().append("onResume this view:").append(this).append(", mPresenter:");
        ProfilePresenter<ServerHeaderView, ProfileView> presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        Logger.debug(message.append(presenter).toString());
        presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        // start runs on every resume, so the presenter must already be set before the first
        // resume.
        presenter.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        // onActivityCreated reads these two keys back. With no action mode the flag is false and
        // the title is stored as the text "null" by String.valueOf, but it is never used because
        // the flag is false.
        outState.putBoolean("bundle_key_action_mode_state", this.actionMode != null);
        ActionMode actionMode = this.actionMode;
        outState.putString("bundle_key_action_mode_title", String.valueOf(actionMode != null ? actionMode.getTitle() : null));
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onMenuItemSelected(int menuId) {
        ProfilePresenter<ServerHeaderView, ProfileView> presenter = this.presenter;
        if (presenter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPresenter");
        }

        // Menu ids are passed on unchanged, and the presenter's answer says whether the item was
        // handled.
        return presenter.onMenuItemSelected(menuId);
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}

/*
 * Shows a copy of the profile list, one row per profile, through a single row type. Each row is a
 * vertical layout holding a server header view and a profile view, both made by the view. Binding
 * shows the header only when showServer is set and the profile's server differs from the row above
 * it. It then marks the row as activated when the presenter reports that position as selected.
 * Clicks and long clicks pass the row's current adapter position to the callbacks.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.frsiplibrary.profile.LoginCredentials;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the saved login profiles, one per profile; with showServer, the first profile of each
 * server (the list comes sorted by server) carries that server's header above it. Taps go to the
 * selection callbacks, each row shows whether the presenter has it selected.
 */
public final class ProfileListAdapter<H extends View, P extends View> extends RecyclerView.Adapter<ProfileListAdapter.RowHolder<H, P>> {

    private final ProfileListView<H, P> view;
    private final SelectionCallbacks callbacks;
    private final boolean showServer;
    /**
     * The adapter's own copy; setProfiles replaces it, and getProfile and removeItem index into
     * it.
     */
    private final List<LoginCredentials> profiles = new ArrayList<>();

    public ProfileListAdapter(ProfileListView<H, P> view, SelectionCallbacks callbacks, boolean showServer) {
        this.view = view;
        this.callbacks = callbacks;
        this.showServer = showServer;
    }

    public void setProfiles(List<LoginCredentials> newProfiles) {
        profiles.clear();
        profiles.addAll(newProfiles);
        // Rebinds every row, so the header visibility is worked out again against the new order.
        notifyDataSetChanged();
    }

    public LoginCredentials getProfile(int position) {
        return profiles.get(position);
    }

    /**
     * A position outside the list is ignored, with no notification.
     */
    public void removeItem(int position) {
        if (position >= 0 && position < profiles.size()) {
            profiles.remove(position);
            notifyItemRemoved(position);
            // The row that moves up may now be the first of its server, with the header.
            notifyItemRangeChanged(position, profiles.size() - position);
        }
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @Override
    public RowHolder<H, P> onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row has the same shape, with the header created always and hidden when not needed,
        // so the adapter needs no view types.
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        H header = view.createServerHeaderView();
        P profileView = view.createProfileView();
        row.addView(header);
        row.addView(profileView);
        RowHolder<H, P> holder = new RowHolder<>(row, header, profileView);
        profileView.setOnClickListener(v -> {
            // Read at click time, not at bind time, so a row shifted by removeItem reports its
            // current index. NO_POSITION, while a change is pending, is dropped.
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                callbacks.onItemClick(position);
            }
        });
        profileView.setOnLongClickListener(v -> {
            int position = holder.getAdapterPosition();
            // The long click is consumed only when the callback returns true.
            return position != RecyclerView.NO_POSITION && callbacks.onItemLongClick(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder<H, P> holder, int position) {
        LoginCredentials profile = profiles.get(position);
        // String.valueOf turns a null server into "null", which then equals other null servers
        // instead of throwing.
        String server = String.valueOf(profile.getServer());
        // For example, servers A, A, B give headers at positions 0 and 2 only.
        boolean firstOfServer = position == 0 || !server.equals(String.valueOf(profiles.get(position - 1).getServer()));
        holder.header.setVisibility(showServer && firstOfServer ? View.VISIBLE : View.GONE);
        // Bound even when hidden, so a recycled row never keeps an earlier server's text.
        view.bindServerHeader(holder.header, server);
        view.bindProfileView(holder.profileView, profile);
        ProfilePresenter<H, P> presenter = view.getPresenterOrNull();
        // Without a presenter, every row shows as not activated.
        view.setProfileActivated(holder.profileView, presenter != null && presenter.isSelected(position));
    }

    public static final class RowHolder<H extends View, P extends View> extends RecyclerView.ViewHolder {
        final H header;
        final P profileView;

        RowHolder(View row, H header, P profileView) {
            super(row);
            this.header = header;
            this.profileView = profileView;
        }
    }
}

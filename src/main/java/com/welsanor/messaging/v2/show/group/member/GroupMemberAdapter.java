/*
 * RecyclerView adapter that shows a group's participants from a shared MessageListViewModel. Both
 * the item count and each bind read the current value of the view model's filtered participants
 * LiveData, so rows reflect whatever list it holds at bind time. Each row shows the display name,
 * the user id and the avatar. A click on a row's root layout reports the item view and the adapter
 * position to the listener given to setOnItemClickListener.
 */
package com.welsanor.messaging.v2.show.group.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.User;
import com.welsanor.messaging.v2.message.list.MessageListViewModel;

import java.util.List;

import unnamed.AvatarLoader;
import unnamed.GroupMemberViewHolder;

public final class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberViewHolder> {

    public final Context context;
    public final MessageListViewModel viewModel;
    public OnItemClickListener onItemClickListener;
    /**
     * Created once in the constructor from the context and reused for every row.
     */
    public final LayoutInflater inflater;

    public GroupMemberAdapter(Context context, MessageListViewModel mViewModel) {
        this.context = context;
        viewModel = mViewModel;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public GroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.listview_contacts_adapter, parent, false);
        return new GroupMemberViewHolder(v);
    }

    @Override
    public void onBindViewHolder(GroupMemberViewHolder holder, int position) {
        // With a null list, the participant and user are null. The name is then set to null, the
        // id shows as an empty string, and the avatar is loaded with a null id.
        List<ParticipantUser> list = viewModel.getFilteredParticipants().getValue();
        ParticipantUser participantUser = list == null ? null : list.get(position);
        User user = participantUser == null ? null : participantUser.getUser();

        holder.getUserNameView().setText(user == null ? null : user.getDisplayName(context));
        String id = user == null ? null : user.getId();
        holder.getUserExtView().setText(id == null ? "" : id);

        AvatarLoader.loadAvatar(context,
                holder.getUserIconView(),
                user == null ? null : user.getId(),
                false);

        // The position is read at click time with getBindingAdapterPosition, so it stays current
        // if rows moved after binding.
        holder.getRootLayout().setOnClickListener(view -> {
            onItemClickListener.onItemClick(holder.itemView, holder.getBindingAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        List<ParticipantUser> list = viewModel.getFilteredParticipants().getValue();
        // Returns 0 while the LiveData has no value yet, so no rows are bound until it does.
        if (list == null) return 0;
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }
}

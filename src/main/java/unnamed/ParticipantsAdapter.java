/*
 * Binds each member of the given list to a list row, inflating a row only when the ListView has
 * none to recycle. Every call to getView sets every view of the row, so a recycled row keeps
 * nothing from the member it showed before. Whether the member's user is cross-site is worked out
 * once per row and decides two things: whether the server line shows, and which key loads the
 * avatar.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.User;

import java.util.List;

/**
 * The members of a group chat for a ListView: picture, name ("You" for the signed-in user), id,
 * the server of a member of another site, and a mark on each admin.
 */
public class ParticipantsAdapter extends BaseAdapter {

    private final Context context;
    private final List<ParticipantUser> members;

    public ParticipantsAdapter(Context context, List<ParticipantUser> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public ParticipantUser getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the participant's uid, not the position, so ids stay tied to members if
        // the list is reordered.
        return members.get(position).getParticipant().getUid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.group_occupant_list_item_v2, parent, false);
        ParticipantUser member = members.get(position);
        User user = member.getUser();
        // Computed once and used both for the server line and for the avatar key below.
        boolean crossSite = user.isCrosssite(context);

        ((TextView) view.findViewById(R.id.contact_name)).setText(user.getDisplayName(context));
        ((TextView) view.findViewById(R.id.textNumber)).setText(user.getId());
        TextView serverView = view.findViewById(R.id.tvServer);
        serverView.setVisibility(crossSite ? View.VISIBLE : View.GONE);
        // The text is set even when the line is hidden, so it is already correct if a recycled row
        // later shows it.
        serverView.setText(context.getString(R.string.on_server, user.getServerName()));
        view.findViewById(R.id.ownerIndicator)
                .setVisibility(member.getParticipant().isAdmin() ? View.VISIBLE : View.INVISIBLE);
        // Presence is never shown in this list, even when the layout holds a view for it.
        view.findViewById(R.id.user_presence).setVisibility(View.GONE);
        // A cross-site user's avatar is loaded by JID and any other user's by plain id, so the
        // same user id on two servers gets two different pictures.
        AvatarLoader.loadAvatar(context, (ImageView) view.findViewById(R.id.contact_pic),
                crossSite ? user.getJid(context) : user.getId(), false);
        return view;
    }
}

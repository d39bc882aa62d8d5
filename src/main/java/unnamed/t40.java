/*
 * Builds the chat window's view of one stored group from the repository: it reads the group's
 * fields and participants, and attaches the Smack MultiUserChat room only if the current XMPP
 * connection has already joined it. z looks the group up by id and server and returns null when
 * the store has none.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The group of a chat window: its id, name, type and members as stored, and its chat room when the
 * connection has joined it.
 */
public class t40 {
    /** The group's id. */
    public String a;
    /** The members. */
    public List<z40> c_3 = new ArrayList<>();
    /** The joined chat room; null while it is not joined. */
    public MultiUserChat d;
    /** The group's name. */
    public String f;
    /** The type, an ordinal of {@link com.welsanor.messaging.v2.db.GroupType}. */
    public int j;
    public String serverName;

    public t40(Context context, Group group) {
        a = group.getId();
        f = group.getName();
        j = group.getType();
        serverName = group.getServerName();
        // Each stored participant becomes a z40, in the order the repository returns them.
        for (ParticipantUser participant : MessageRepository.getInstance(context).getParticipants(group.getUid())) {
            c_3.add(new z40(participant));
        }
        XMPPTCPConnection connection = XmppConnectionUtils.getInstance(context).getConnection();
        // Without a connection d stays null, just as it does for a room that is not yet joined.
        if (connection != null) {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidUtils.toEntityBareJid(DomainManager.buildConferenceAddress(context, a, serverName)));
            // getMultiUserChat hands back a room object whether or not it is joined, so isJoined
            // decides whether it is kept.
            d = room.isJoined() ? room : null;
        }
    }

    /** The stored group {@code groupId} of {@code serverName}; null when it is not stored. */
    public static t40 z(Context context, String groupId, String serverName) {
        // A null server is looked up as "", the same convention l20 uses.
        Group group = MessageRepository.getInstance(context).getGroup(groupId, serverName == null ? "" : serverName);
        return group == null ? null : new t40(context, group);
    }
}

/*
 * Walks every stored group, skips any whose type is not PUBLIC's ordinal, then scans its
 * participants and keeps the group once one of them is the current user and an admin. The result
 * follows the repository's group order, and each call builds a fresh list.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.db.GroupType;

import java.util.ArrayList;
import java.util.List;

/**
 * The public group chats the signed-in user manages: the stored public groups in which the user
 * is an admin.
 */
public final class RoomRegistry {

    private RoomRegistry() {
    }

    public static List<Group> getRooms(Context context) {
        MessageRepository repository = MessageRepository.getInstance(context);
        List<Group> rooms = new ArrayList<>();
        for (Group group : repository.getGroups()) {
            // Types are compared by ordinal, so reordering GroupType would change which groups
            // match.
            if (group.getType() != GroupType.PUBLIC.ordinal()) {
                continue;
            }
            for (ParticipantUser member : repository.getParticipants(group.getUid())) {
                if (member.getUser().isSelf(context) && member.getParticipant().isAdmin()) {
                    rooms.add(group);
                    // Stops at the first match, so a group is added at most once.
                    break;
                }
            }
        }
        return rooms;
    }
}

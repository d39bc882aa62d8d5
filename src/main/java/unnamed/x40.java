/*
 * Picks out the stored groups that the signed-in user administers.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import java.util.ArrayList;
import java.util.List;

/**
 * The groups the signed-in user runs.
 */
public class x40 {

    /** The stored groups in which the signed-in user is an admin. */
    public static List<t40> f(Context context) {
        List<t40> rooms = new ArrayList<>();
        for (Group group : MessageRepository.getInstance(context).getGroups()) {
            // Every group gets a full t40, with its participants and room lookup, before its
            // members are checked.
            t40 room = new t40(context, group);
            for (z40 member : room.c_3) {
                // A group is added once, on the first member that is an admin and for whom
                // i(context) holds.
                if (member.isAdmin && member.i(context)) {
                    rooms.add(room);
                    break;
                }
            }
        }
        return rooms;
    }
}

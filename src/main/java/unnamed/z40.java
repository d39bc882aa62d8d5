/*
 * Holds a participant's user id, server name and admin flag, copied once from a ParticipantUser
 * when built, and tells whether that participant is the signed-in user by checking both the id and
 * the server.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.v2.data.ParticipantUser;

/**
 * A member of a chat window's group ({@link t40}).
 */
public class z40 {
    public final String userId;
    public final String serverName;
    public final boolean isAdmin;

    public z40(ParticipantUser participant) {
        this.userId = participant.getUser().getId();
        this.serverName = participant.getUser().getServerName();
        this.isAdmin = participant.getParticipant().isAdmin();
    }

    /** The member is the signed-in user. */
    public boolean i(Context context) {
        // Both checks must pass, so the same id on a server that is not local counts as someone
        // else.
        return userId.equals(Messaging.getInstance().getLocalUserId(context))
                && DomainManager.isLocalServer(context, serverName);
    }
}

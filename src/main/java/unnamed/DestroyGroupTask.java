/*
 * Runs off the main thread: doInBackground needs a group and an authenticated XMPP connection,
 * destroys the group's multi-user chat room through Smack, and only then removes the group
 * locally. onPostExecute runs on the main thread and turns the boolean into either finishing the
 * screen or showing a short toast.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.source.MessageRepository;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * Closes a group chat for everyone: the chat room is destroyed on the XMPP server, the group's
 * conversation is deleted here (and on the user's other devices), and the screen closes with the
 * result code of a deleted group (133123). A failure is shown and the screen stays.
 */
public class DestroyGroupTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final Group group;
    private final Activity screen;

    public DestroyGroupTask(Context context, Group group, Activity screen) {
        // Only the application context reaches the background work; the activity is touched only
        // in onPostExecute.
        this.context = context.getApplicationContext();
        this.group = group;
        this.screen = screen;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        XMPPConnection connection = XmppConnectionUtils.getInstance(context).getConnection();
        // A missing group or connection gives the same toast as a refused destroy.
        if (group == null || connection == null || !connection.isAuthenticated()) {
            return false;
        }
        try {
            // No reason or alternate room is given; any exception counts as failure and leaves
            // local data untouched.
            MultiUserChatManager.getInstanceFor(connection)
                    .getMultiUserChat(JidUtils.toEntityBareJid(group.getIdWithDomain(context)))
                    .destroy(null, null);
        } catch (Exception e) {
            Logger.error(e, "Group %s not destroyed", group.getId());
            return false;
        }
        // Local removal comes after the server's success, so a failed destroy never deletes the
        // group here.
        Messaging.onGroupDeleted(context, group.getId(), group.getServerName());
        MessageRepository.getInstance(context).deleteGroupConversation(group.getUid());
        return true;
    }

    @Override
    protected void onPostExecute(Boolean destroyed) {
        if (destroyed) {
            screen.setResult(133123);
            screen.finish();
        } else {
            Toast.makeText(screen, R.string.group_destroy_failed, Toast.LENGTH_SHORT).show();
        }
    }
}

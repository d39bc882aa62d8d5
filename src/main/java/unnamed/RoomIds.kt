/*
 * Lower-cases the local user id and appends the current epoch milliseconds: user "1001" at
 * 1700000000000 ms gets "1001_1700000000000".
 */
package unnamed

import android.content.Context
import com.welsanor.messaging.common.Messaging
import org.jivesoftware.smack.XMPPConnection

/**
 * Ids of the group chat rooms the user creates: their own id, "_" and the time, so that no two
 * are alike and the chat tells a group's id ("…_…") from a user's.
 */
object RoomIds {

    @JvmStatic
    fun generate(context: Context, connection: XMPPConnection?): String =
        Messaging.getInstance().getLocalUserId(context).lowercase() + "_" + System.currentTimeMillis()
}

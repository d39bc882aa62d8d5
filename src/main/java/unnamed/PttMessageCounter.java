/*
 * Reads the unheard count for whichever group the push-to-talk manager holds as current.
 */
package unnamed;

import android.content.Context;

import com.welsanor.pushtotalk.PushToTalkManager;

/**
 * The push-to-talk badge: the messages of the user's group not heard yet.
 */
public final class PttMessageCounter {

    private PttMessageCounter() {
    }

    public static int countUnread(Context context, PushToTalkManager manager) {
        return manager.getUnheardCount(manager.getCurrentGroup());
    }
}

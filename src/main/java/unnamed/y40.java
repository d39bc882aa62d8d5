/*
 * Carries one chat list message between the store (l20), the adapter (p10) and forwarding. Public
 * fields hold the basics, while the date, state, reply id and place sit behind accessors. The b
 * factory copies a stored message into a new outgoing one. Equality and hashing rest on the
 * message id alone, which lets lists find a message through an item that holds only the id.
 */
package unnamed;

import android.content.Context;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.model.MessageState;
import com.welsanor.messaging.v2.data.MessageDetails;

import java.util.Date;

/**
 * One message of the chat window's list: an outgoing or received text, a file ({@link v20}), a place
 * ({@link LocationPacketExtension}) or a system notice. Items are
 * equal when their message ids are.
 */
public class y40 {
    /** Received (true) or sent by the user (false). */
    public boolean a;
    /** The message id. */
    public String b;
    /** The user or group the message belongs to. */
    public String c;
    /** The server of that user or group ("" for the local one). */
    public String serverName;
    /** The file the message carries, or null. */
    public v20 e;
    /** The text. */
    public String g;
    /** In a group: the user who sent the message. */
    public String h;
    /** Read by the user. */
    public boolean j;
    /** The text of a system notice (someone joined, the title changed ...); null for a message. */
    public String k;
    /** The voice clip is playing. */
    public boolean l;
    /** The caption sent with a file ("" for none). */
    public String m = "";
    /** The message as stored; null for one not stored yet. */
    public MessageDetails details;
    private Date date;
    /**
     * A new item starts as Idle, which the chat row shows as sending.
     */
    private int state = MessageState.Idle.getValue();
    /**
     * The reply id is never null; "" means no reply, which the chat row checks with isEmpty.
     */
    private String replyTo = "";
    private LocationPacketExtension location;

    /** An item that only names a message, to find it in a list. */
    public y40(String id) {
        this.b = id;
    }

    public y40(String id, boolean isIncoming, String otherId, String serverName, Date date, String body,
               boolean isRead, String replyTo) {
        this.b = id;
        this.a = isIncoming;
        this.c = otherId;
        this.serverName = serverName;
        this.date = date;
        this.g = body;
        this.j = isRead;
        // A null reply id is turned into "" to keep that rule.
        this.replyTo = replyTo == null ? "" : replyTo;
    }

    /**
     * The stored message {@code messageId} as a new message of the user to {@code recipientId} on
     * {@code serverName} (a forward): a new id, now, not yet sent; its text, file and place are kept.
     * In a joined group the user is its sender. Null when the message is not stored.
     */
    public static y40 b(Context context, String messageId, String recipientId, String serverName, boolean isJoinedGroup) {
        y40 stored = l20.V(context).d0(messageId);
        if (stored == null) {
            return null;
        }
        // The forward gets a fresh id and the current time, is marked as outgoing and already
        // read, and replies to nothing.
        y40 item = new y40(Messaging.getInstance().generateMessageId(context), false, recipientId, serverName,
                new Date(System.currentTimeMillis()), stored.g, true, "");
        // The file, caption and place are shared with the stored item by reference rather than
        // copied.
        item.e = stored.e;
        item.m = stored.m;
        item.location = stored.location;
        if (isJoinedGroup) {
            item.h = Messaging.getInstance().getLocalUserId(context);
        }
        return item;
    }

    /** When the message was sent. */
    public Date c() {
        return date;
    }

    /** The place the message shares, or null. */
    public LocationPacketExtension d() {
        return location;
    }

    public void l(LocationPacketExtension location) {
        this.location = location;
    }

    /** The delivery state, a {@link MessageState} value. */
    public int e() {
        return state;
    }

    public void m(int state) {
        this.state = state;
    }

    /** The id of the message this one replies to ("" for none). */
    public String f() {
        return replyTo;
    }

    /** A voice clip or another audio file. */
    public boolean h() {
        // A message without a file is never audio, a picture or a video.
        return e != null && e.isAudio();
    }

    /** A picture. */
    public boolean i() {
        return e != null && e.f;
    }

    /** A video. */
    public boolean a() {
        return e != null && e.isVideo();
    }

    @Override
    public boolean equals(Object other) {
        // Only ids count, so the same message loaded twice is equal; an item with a null id equals
        // nothing, not even itself.
        return other instanceof y40 && b != null && b.equals(((y40) other).b);
    }

    @Override
    public int hashCode() {
        // Hashes the id so that equal items hash alike, with 0 for a null id.
        return b == null ? 0 : b.hashCode();
    }
}

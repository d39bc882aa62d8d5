/*
 * Drives the chat window's RecyclerView: it binds each y40 item to a j row, choosing the
 * alignment, sender line, quote, picture or wave, body text, and time with state, and it routes
 * presses to h. It keeps the list it was given and edits it in place when older messages are
 * prepended (V) or one message is updated or appended (U). One selected position is tracked,
 * redrawn when it changes and reported to g. Pictures load only between onResume and onPause, and
 * quoted messages missing from the list are fetched from the store through l20.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.welsanor.messaging.R;
import com.welsanor.messaging.model.MessageState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of the chat window: one per message ({@link y40}), received ones on the left and the
 * user's on the right, with the sender in groups, the quoted message a reply refers to, a file's
 * picture or voice clip wave, the text, and the time and delivery state. One row at a time can be
 * selected (a long press on a 5.3 or later server).
 */
public class p10 extends RecyclerView.Adapter<p10.j> {

    /** Names the people of the chat. */
    public interface f {
        /** The name shown for the user {@code jid}. */
        String m0(String jid);
    }

    /** Hears when the selected row changes. */
    public interface g {
        /** The row {@code position} was selected; -1 when none is. */
        default void a(int position) {
        }
    }

    /** Hears presses on the rows. */
    public interface h {
        /** A long press on the row {@code position}. */
        void a(View v, int position, View itemView);

        /** A press on the quoted message of the row {@code position}. */
        void b(int position);

        /** A press on the row {@code position}. */
        void d(int position);
    }

    /** A message's row. */
    public static class j extends RecyclerView.ViewHolder {
        /**
         * Looked up once per inflated row and reused on every bind of that row.
         */
        public final LinearLayout bubble;
        public final TextView sender;
        public final TextView quote;
        public final ImageView picture;
        public final ImageView wave;
        public final EmojiconTextView body;
        public final TextView status;
        /** The wave of the voice clip, while it is shown. */
        public AnimationDrawable i0;

        public j(View itemView) {
            super(itemView);
            bubble = itemView.findViewById(R.id.llMessageBubble);
            sender = itemView.findViewById(R.id.tvMessageSender);
            quote = itemView.findViewById(R.id.tvMessageQuote);
            picture = itemView.findViewById(R.id.ivFilePicture);
            wave = itemView.findViewById(R.id.ivAudioWave);
            body = itemView.findViewById(R.id.tvMessageBody);
            status = itemView.findViewById(R.id.tvMessageStatus);
        }
    }

    private final Context context;
    /**
     * The list passed in is kept rather than copied, and V and U change it in place, so the
     * owner's list changes with it.
     */
    private List<y40> items;
    /** The group's id in a group chat, null in a one-to-one chat. */
    private final String chatId;
    private final f delegate;
    private final f40 imageLoader;
    private final h listener;
    private g selectionListener;
    private int selectedPosition = -1;
    private boolean canReply = true;
    /**
     * False until onResume; while it is false, picture files are not loaded and the row shows the
     * file name instead.
     */
    private boolean resumed;

    public p10(Context context, List<y40> items, String chatId, f delegate, f40 imageLoader, h listener) {
        this.context = context;
        this.items = items;
        this.chatId = chatId;
        this.delegate = delegate;
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    /** The messages shown. */
    public List<y40> g0() {
        return items;
    }

    /** The row of each message id. */
    public HashMap<String, Integer> h0() {
        HashMap<String, Integer> positions = new HashMap<>();
        for (int i = 0; i < items.size(); i++) {
            positions.put(items.get(i).b, i);
        }
        return positions;
    }

    /** Shows {@code messages} instead of the messages shown. */
    public void C0(List<y40> messages) {
        items = messages;
        notifyDataSetChanged();
    }

    /** Puts the older messages {@code older} above those shown (those shown already are left out). */
    public void V(List<y40> older) {
        // contains compares message ids through y40.equals, so messages already shown are skipped;
        // shown [m3, m4] and older [m1, m2, m3] insert m1 and m2 at 0 and announce two rows.
        List<y40> added = new ArrayList<>();
        for (y40 item : older) {
            if (!items.contains(item)) {
                added.add(item);
            }
        }
        items.addAll(0, added);
        notifyItemRangeInserted(0, added.size());
    }

    /** Shows the message again when it is listed, or adds it at the end. */
    public void U(y40 item) {
        // The message is found by its id, so a fresh item for the same message replaces the old
        // one in its row.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.set(position, item);
            notifyItemChanged(position);
        } else {
            items.add(item);
            notifyItemInserted(items.size() - 1);
        }
    }

    /** The selected row; -1 when none is. */
    public int a0() {
        return selectedPosition;
    }

    /** Selects the row {@code position}. */
    public void J0(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        // The previously selected row is redrawn so that it loses its highlight; moving from row 2
        // to row 4 redraws both.
        if (previous >= 0) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        if (selectionListener != null) {
            selectionListener.a(position);
        }
    }

    /** Selects no row. */
    public void W() {
        int previous = selectedPosition;
        selectedPosition = -1;
        if (previous >= 0) {
            notifyItemChanged(previous);
        }
        if (selectionListener != null) {
            selectionListener.a(-1);
        }
    }

    public void r0(g selectionListener) {
        this.selectionListener = selectionListener;
    }

    /** Whether quoted messages can be pressed (replies are offered). */
    public void z0(boolean canReply) {
        // Redraws only on a real change, because every quote's click listener depends on this
        // flag.
        if (this.canReply != canReply) {
            this.canReply = canReply;
            notifyDataSetChanged();
        }
    }

    /** Shows who sent {@code item}: "You" for the user's own, the sender's name otherwise. */
    public void G0(TextView view, y40 item) {
        view.setText(senderName(item));
    }

    /** The window is shown: the rows are drawn with their pictures again. */
    public void onResume() {
        resumed = true;
        // A full redraw lets rows that were bound while paused load their pictures.
        notifyDataSetChanged();
    }

    /** The window is hidden: no clip wave goes on moving. */
    public void onPause() {
        resumed = false;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public j onCreateViewHolder(ViewGroup parent, int viewType) {
        return new j(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_window_message_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final j holder, int position) {
        final y40 item = items.get(position);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.bubble.getLayoutParams();
        // A system notice is centered, a received message sits at the start and the user's own
        // message at the end.
        params.gravity = item.k != null ? Gravity.CENTER_HORIZONTAL : item.a ? Gravity.START : Gravity.END;
        holder.bubble.setLayoutParams(params);
        holder.itemView.setSelected(position == selectedPosition);

        // The sender line appears only in a group chat, and only for received messages that are
        // not notices.
        boolean showSender = chatId != null && item.a && item.k == null;
        holder.sender.setVisibility(showSender ? View.VISIBLE : View.GONE);
        if (showSender) {
            holder.sender.setText(senderName(item));
        }

        // An empty reply id means no quote; otherwise the quoted message is sought in the list
        // first, then in the store.
        y40 quoted = item.f().isEmpty() ? null : findItem(item.f());
        holder.quote.setVisibility(quoted != null ? View.VISIBLE : View.GONE);
        if (quoted != null) {
            // The quote shows the file name for a file message, and its text otherwise.
            holder.quote.setText(senderName(quoted) + ": " + (quoted.e != null ? quoted.e.a() : quoted.g));
            // With replies off the listener is cleared, so pressing the quote does nothing.
            holder.quote.setOnClickListener(canReply ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because rows may have moved since
                    // binding, for example after V.
                    listener.b(holder.getAdapterPosition());
                }
            } : null);
        }

        // Rows are recycled, so the picture, the wave and the wave drawable are reset before the
        // branches below set what this message needs.
        holder.picture.setVisibility(View.GONE);
        holder.wave.setVisibility(View.GONE);
        holder.i0 = null;
        String text = item.k != null ? item.k : item.g;
        if (item.e != null) {
            File file = item.e.g != null ? item.e.g : item.e.h;
            if (item.h()) {
                holder.wave.setVisibility(View.VISIBLE);
                holder.wave.setBackgroundResource(R.drawable.ic_audio_wave_three);
                text = item.m;
            } else if (item.i() && file != null && resumed) {
                holder.picture.setVisibility(View.VISIBLE);
                imageLoader.c(file.getPath(), holder.picture);
                text = item.m;
            } else {
                text = item.m.isEmpty() ? item.e.a() : item.e.a() + "\n" + item.m;
            }
        } else if (item.d() != null) {
            text = item.d().getLatitude() + ", " + item.d().getLongitude();
        }
        holder.body.setText(text);
        // An empty text hides the body, as for a picture sent without a caption.
        holder.body.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);

        String time = item.c() != null ? AppSettings.formatTimeMedium(item.c().getTime()) : "";
        // The delivery state follows the time only for the user's own messages; received messages
        // and notices show just the time.
        holder.status.setText(item.a || item.k != null ? time : time + " " + stateText(item.e()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.d(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.a(v, holder.getAdapterPosition(), holder.itemView);
                return true;
            }
        });
    }

    private y40 findItem(String messageId) {
        int position = items.indexOf(new y40(messageId));
        // An item holding only the id is enough for indexOf, because equality uses ids alone; when
        // the message is not listed, l20.d0 reads the store and may return null, which hides the
        // quote.
        return position >= 0 ? items.get(position) : l20.V(context).d0(messageId);
    }

    private String senderName(y40 item) {
        if (!item.a) {
            // The user's own messages get the you string and are never looked up through the
            // delegate.
            return context.getString(R.string.you);
        }
        // In a group the sender h is named; in a one-to-one chat it is c, the peer.
        String sender = item.h != null ? item.h : item.c;
        return delegate.m0(sender);
    }

    private String stateText(int state) {
        if (state == MessageState.Failed.getValue()) {
            return context.getString(R.string.message_state_failed);
        } else if (state == MessageState.ReadByRemote.getValue()) {
            return context.getString(R.string.message_state_read);
        } else if (state == MessageState.ReceivedByRemote.getValue()) {
            return context.getString(R.string.message_state_delivered);
        } else if (state == MessageState.Sent.getValue()) {
            return context.getString(R.string.message_state_sent);
        }
        // Any other state, Idle included, reads as sending.
        return context.getString(R.string.message_state_sending);
    }
}

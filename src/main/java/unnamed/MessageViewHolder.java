/*
 * Binds one chat message to its item view in a RecyclerView list. The constructor looks up the
 * fixed child views once. bind(MessageDetails) must run before most other methods, because it
 * stores the message and details that getMessage and getMessageDetails read, and both throw while
 * these are unset. bind fills the timestamp, adding a status suffix on outgoing messages, the
 * failed icon, the sender-indicator tint and the reply preview. The reply preview posts a width
 * adjustment that runs after layout. The delivered and read labels are looked up on first use and
 * cached in fields, and the other setters toggle the visibility of sub-views.
 */
package unnamed;

import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsanor.messaging.R;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.database.MessageStatusDB;
import com.welsanor.messaging.model.MessageState;
import com.welsanor.messaging.v2.data.Attachment;
import com.welsanor.messaging.v2.data.Message;
import com.welsanor.messaging.v2.data.MessageDetails;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.text.DateFormat;
import java.util.Date;

import kotlin.NoWhenBranchMatchedException;

/**
 * Hold the UI components of the message in the conversation RecyclerView
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    public final Context mContext;
    public final View view;
    /**
     * Used by bind to find the current version of a replied-to message by its id.
     */
    public final ChatViewModel mViewModel;
    public final boolean compactMode;
    public final LinearLayout llMessage;
    public final TextView tvMessageStatusIndicator;
    public final LinearLayout llProgress;
    public final TextView tvNumberType;
    public final ImageView ivFromIndicator;
    /**
     * Set only by bindReply; until then getReplyRoot throws, so adjustReplyWidth must not run
     * earlier.
     */
    public LinearLayout rlReplyRoot;
    public final FrameLayout flDownload;
    public final ProgressBar pbFileProgress;
    public final DateFormat dateFormat;
    public Message mMessage;
    public MessageDetails mMessageDetails;
    /**
     * Set by bind. It decides text and tint colours in setBody and bindTimestamp, whether
     * bindTimestamp appends a status suffix, and whether bindSender does anything.
     */
    public boolean incoming;
    /**
     * Looked up lazily by hideDeliveryStatus or bindStatus, and left null when the layout has no
     * such view, so every use is null-checked.
     */
    public TextView tvStatusReceived;
    public TextView tvStatusRead;
    public final TextView tvMessageTime;
    public final View llText;
    public final RelativeLayout llParentMessage;
    public final View rlReply;
    public final LinearLayout llBubble;

    /**
     * Maps each MessageState ordinal to a fixed case number from 1 to 5 for the switch in
     * bindStatus. Slots left at 0 fall to that switch's default.
     */
    public static final class WhenMappings {
        public static final int[] $SwitchMap$com$welsanor$messaging$model$MessageState;

        static {
            int[] iArr = new int[MessageState.values().length];
            // Each try tolerates a MessageState constant that is missing at runtime
            // (NoSuchFieldError), leaving its slot at 0 instead of failing class initialisation.
            try {
                iArr[MessageState.ReceivedByRemote.ordinal()] = 1;
            } catch (NoSuchFieldError unused) {
            }
            try {
                iArr[MessageState.ReadByRemote.ordinal()] = 2;
            } catch (NoSuchFieldError unused) {
            }
            try {
                iArr[MessageState.Failed.ordinal()] = 3;
            } catch (NoSuchFieldError unused) {
            }
            try {
                iArr[MessageState.Sent.ordinal()] = 4;
            } catch (NoSuchFieldError unused) {
            }
            try {
                iArr[MessageState.Idle.ordinal()] = 5;
            } catch (NoSuchFieldError unused) {
            }
            $SwitchMap$com$welsanor$messaging$model$MessageState = iArr;
        }
    }

    /**
     * Every id looked up below has to exist in the inflated item view.
     */
    public MessageViewHolder(Context context, View view, boolean compactMode, ChatViewModel chatViewModel) {
        // Each lookup is checked for null, so an item layout without any one of these ids throws
        // during construction.
        super(view);
        Intrinsics.checkNotNullParameter(context, "mContext");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(chatViewModel, "mViewModel");
        this.mContext = context;
        this.view = view;
        this.compactMode = compactMode;
        this.mViewModel = chatViewModel;
        View findViewById = view.findViewById(R.id.tvMessageTime);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(id)");
        this.tvMessageTime = (TextView) findViewById;
        View findViewById2 = view.findViewById(R.id.tvNumberType);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(id)");
        this.tvNumberType = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.ivFromIndicator);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(id)");
        this.ivFromIndicator = (ImageView) findViewById3;
        View findViewById4 = view.findViewById(R.id.tvMessageStatusIndicator);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(id)");
        this.tvMessageStatusIndicator = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.llProgress);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(id)");
        this.llProgress = (LinearLayout) findViewById5;
        View findViewById6 = view.findViewById(R.id.flDownload);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(id)");
        this.flDownload = (FrameLayout) findViewById6;
        View findViewById7 = view.findViewById(R.id.llText);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(id)");
        this.llText = findViewById7;
        View findViewById8 = view.findViewById(R.id.pbFileProgress);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(id)");
        this.pbFileProgress = (ProgressBar) findViewById8;
        View findViewById9 = view.findViewById(R.id.llParentMessage);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(id)");
        this.llParentMessage = (RelativeLayout) findViewById9;
        View findViewById10 = view.findViewById(R.id.rlReply);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(id)");
        this.rlReply = findViewById10;
        View findViewById11 = view.findViewById(R.id.llBubble);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(id)");
        this.llBubble = (LinearLayout) findViewById11;
        View findViewById12 = view.findViewById(R.id.llMessage);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "findViewById(id)");
        this.llMessage = (LinearLayout) findViewById12;
        // Medium date with short time (DateFormat constants 2 and 3); bindStatus uses it for the
        // delivered-at and read-at texts.
        this.dateFormat = DateFormat.getDateTimeInstance(2, 3);
    }

    // Widens the reply preview to at least the width of the message it belongs to
    public static final void adjustReplyWidth(MessageViewHolder messageViewHolder) {
        // Reads measured widths, so it only gives the right result after layout, which is why
        // bindReply posts it. For example, with a reply preview 300 px wide and a message 520 px
        // wide, both reply views get a minimum width of 520. A reply that is already wider is left
        // alone.
        if (messageViewHolder.getReplyRoot().getMeasuredWidth() < messageViewHolder.llMessage.getMeasuredWidth()) {
            messageViewHolder.rlReply.setMinimumWidth(messageViewHolder.llMessage.getMeasuredWidth());
            messageViewHolder.getReplyRoot().setMinimumWidth(messageViewHolder.llMessage.getMeasuredWidth());
        }
    }

    public final void setDownloadVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in the bubble; the other
        // visibility setters follow the same rule.
        this.flDownload.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void setProgressVisible(boolean visible) {
        this.llProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final LinearLayout getBubbleLayout() {
        return this.llBubble;
    }

    public final LinearLayout getMessageLayout() {
        return this.llMessage;
    }

    public final Message getMessage() {
        // bind sets this; before then the Kotlin helper throws, so the null return below is never
        // reached.
        Message message = this.mMessage;
        if (message != null) {
            return message;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMessage");
        return null;
    }

    public final MessageDetails getMessageDetails() {
        MessageDetails messageDetails = this.mMessageDetails;
        if (messageDetails != null) {
            return messageDetails;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mMessageDetails");
        return null;
    }

    public final RelativeLayout getParentMessageLayout() {
        return this.llParentMessage;
    }

    public final View getReplyLayout() {
        return this.rlReply;
    }

    public final LinearLayout getReplyRoot() {
        LinearLayout linearLayout = this.rlReplyRoot;
        if (linearLayout != null) {
            return linearLayout;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rlReplyRoot");
        return null;
    }

    public final String getSenderName(MessageDetails messageDetails, boolean z) {
        DomainManager.Companion companion = DomainManager.Companion;
        // Users on the local server are named as the chat knows them. All others are named
        // through the cross-site directory for their own domain.
        if (companion.isLocalServer(this.mContext, messageDetails.getUser().getServerName())) {
            String str = getMessageDetails().getUser().getName(this.mContext);
            Intrinsics.checkNotNull(str);
            return str;
        }
        return CrosssiteNameResolver.resolveName(this.mContext, getMessageDetails().getUser().getId(), companion.getServerDomain(this.mContext, messageDetails.getUser().getServerName()));
    }

    public final String getStatusSuffix(int state) {
        // Idle and any unmatched state value give an empty suffix. For example, a Sent message's
        // timestamp becomes the time, then " • ", then the sent label.
        if (state == MessageState.Sent.getValue()) {
            return " • " + this.mContext.getString(R.string.message_status_sent);
        } else if (state == MessageState.Failed.getValue()) {
            return " • " + this.mContext.getString(R.string.message_status_faled);
        } else if (state == MessageState.ReceivedByRemote.getValue()) {
            return " • " + this.mContext.getString(R.string.message_status_delivered);
        } else if (state == MessageState.ReadByRemote.getValue()) {
            return " • " + this.mContext.getString(R.string.read_state);
        } else {
            return "";
        }
    }

    public final View getTextLayout() {
        return this.llText;
    }

    public final void hideDeliveryStatus() {
        // These views may be missing from some item layouts; the lookup is repeated on later calls
        // while they stay null, and absent views are skipped.
        if (this.tvStatusReceived == null) {
            this.tvStatusReceived = (TextView) this.view.findViewById(R.id.tvMessageStatusIndicatorReceived);
        }
        if (this.tvStatusRead == null) {
            this.tvStatusRead = (TextView) this.view.findViewById(R.id.tvMessageStatusIndicatorRead);
        }
        View view = this.tvStatusReceived;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        View view2 = this.tvStatusRead;
        if (view2 != null) {
            view2.setVisibility(View.GONE);
        }
    }

    public final void hideTextLayout() {
        this.llText.setVisibility(View.GONE);
    }

    public final void hideStatusIndicator() {
        this.tvMessageStatusIndicator.setVisibility(View.GONE);
    }

    public void bind(MessageDetails messageDetails) {
        Intrinsics.checkNotNullParameter(messageDetails, "messageDetails");
        // Order matters: details and message must be stored before anything calls getMessage, and
        // incoming must be set before bindTimestamp, which uses it to choose colours and the
        // status suffix.
        setMessageDetails(messageDetails);
        setMessage(getMessageDetails().getMessage());
        this.incoming = getMessage().isIncoming();
        bindTimestamp(this.tvMessageStatusIndicator, getMessage().getDateTime());
        setFailedVisible(getMessageDetails().getMessage().getState() == MessageState.Failed.getValue());
        tintFromIndicator(this.incoming, messageDetails.getMessage().isSms());
        Message replyMessage = getMessageDetails().getReplyMessage();
        // The reply is looked up again by id through the view model, so the preview reflects that
        // message's current stored state. A null result makes bindReply show its placeholder.
        bindReply(replyMessage != null ? this.mViewModel.findMessageById(replyMessage.getMessageId()) : null);
    }

    public final boolean isUploading() {
        // True while the message id is a key in the app-wide map of attachments in progress;
        // updateProgress uses the same test.
        return Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(getMessageDetails().getMessage().getMessageId());
    }

    public final boolean isIncoming() {
        return this.incoming;
    }

    public final void setFailedVisible(boolean visible) {
        // Looked up on every call rather than cached, and it throws if the layout lacks
        // ivFailedStatus.
        View findViewById = this.view.findViewById(R.id.ivFailedStatus);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(id)");
        ((ImageView) findViewById).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void tintFromIndicator(boolean incoming, boolean isSms) {
        // Incoming messages always get the incoming colour, whatever the SMS flag. Outgoing SMS
        // get the SMS colour, and other outgoing messages get the primary colour.
        if (!incoming) {
            if (isSms) {
                AppSettings.tintDrawable(this.ivFromIndicator.getDrawable(), ContextCompat.getColor(this.mContext, R.color.sms_message_item_color));
                return;
            }
            AppSettings.tintDrawable(this.ivFromIndicator.getDrawable(), ContextCompat.getColor(this.mContext, R.color.colorPrimary));
        } else {
            AppSettings.tintDrawable(this.ivFromIndicator.getDrawable(), ContextCompat.getColor(this.mContext, R.color.from_message_item_color));
        }
    }

    public final void setMessage(Message message) {
        Intrinsics.checkNotNullParameter(message, "<set-?>");
        this.mMessage = message;
    }

    public final void setMessageDetails(MessageDetails messageDetails) {
        Intrinsics.checkNotNullParameter(messageDetails, "<set-?>");
        this.mMessageDetails = messageDetails;
    }

    public final void setTimeText(boolean visible) {
        this.tvMessageTime.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            TextView textView = this.tvMessageTime;
            Date dateTime = getMessage().getDateTime();
            // A visible time requires a non-null message date; a null date throws here.
            Intrinsics.checkNotNull(dateTime);
            textView.setText(AppSettings.formatMediumDate(dateTime.getTime()));
        }
    }

    public final void setNumberType(boolean visible) {
        this.tvNumberType.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            this.tvNumberType.setText(getMessage().isSms() ? "SMS" : "IM");
        }
    }

    public final void bindReply(MessageDetails messageDetails) {
        // An empty reply id hides the whole reply area. A non-empty id shows it even when the
        // replied-to message was not found.
        if (getMessage().getReplyMessageId().length() == 0) {
            this.rlReply.setVisibility(View.GONE);
            return;
        }
        this.rlReply.setVisibility(View.VISIBLE);
        // The 400 px minimum is only a starting width; the posted adjustReplyWidth may raise it to
        // the message's measured width.
        this.rlReply.setMinimumWidth(400);
        View findViewById = this.view.findViewById(R.id.llReply);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(id)");
        LinearLayout linearLayout = (LinearLayout) findViewById;
        View findViewById2 = this.view.findViewById(R.id.ivAvatarReply);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(id)");
        ImageView imageView = (ImageView) findViewById2;
        View findViewById3 = this.view.findViewById(R.id.tvReplySender);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(id)");
        TextView textView = (TextView) findViewById3;
        View findViewById4 = this.view.findViewById(R.id.ivReplyFileIcon);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(id)");
        ImageView imageView2 = (ImageView) findViewById4;
        View findViewById5 = this.view.findViewById(R.id.tvReplyBody);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(id)");
        TextView textView2 = (TextView) findViewById5;
        View findViewById6 = this.view.findViewById(R.id.ivReplyThumbnail);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(id)");
        ImageView imageView3 = (ImageView) findViewById6;
        View findViewById7 = this.view.findViewById(R.id.ivReplyFileThumbnail);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(id)");
        ImageView imageView4 = (ImageView) findViewById7;
        View findViewById8 = this.view.findViewById(R.id.flReplyFile);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(id)");
        FrameLayout frameLayout = (FrameLayout) findViewById8;
        View findViewById9 = this.view.findViewById(R.id.flReplyAttachment);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(id)");
        FrameLayout frameLayout2 = (FrameLayout) findViewById9;
        View findViewById10 = this.view.findViewById(R.id.rlReplyRoot);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(id)");
        setReplyRoot((LinearLayout) findViewById10);
        getReplyRoot().setMinimumWidth(400);
        View findViewById11 = this.view.findViewById(R.id.flNoReplyMessage);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(id)");
        FrameLayout frameLayout3 = (FrameLayout) findViewById11;
        // The background depends on the direction of this message, not of the replied-to one.
        getReplyRoot().setBackground(getMessage().isIncoming() ? ContextCompat.getDrawable(this.mContext, R.drawable.reply_message_bg) : ContextCompat.getDrawable(this.mContext, R.drawable.reply_message_bg_local));
        boolean noReply = messageDetails == null;
        // A missing replied-to message shows only the placeholder and hides the content and
        // attachment frames. The early return also skips the posted width adjustment.
        frameLayout3.setVisibility(noReply ? View.VISIBLE : View.GONE);
        linearLayout.setVisibility(noReply ? View.GONE : View.VISIBLE);
        frameLayout2.setVisibility(noReply ? View.GONE : View.VISIBLE);
        if (messageDetails == null) {
            return;
        }
        Message message = messageDetails.getMessage();
        Attachment attachment = messageDetails.getAttachment();
        AvatarLoader.loadAvatar(this.mContext, imageView, messageDetails.getUser().getId(), false);
        AttachmentPreview preview = AttachmentPreviewFactory.INSTANCE.create(this.mContext, messageDetails);
        textView2.setText(message.getBody());
        // The sender label reads "me" for an outgoing replied-to message, and otherwise uses that
        // user's name.
        textView.setText(!message.isIncoming() ? this.mContext.getString(R.string.me) : messageDetails.getUser().getName(this.mContext));
        // Icon, thumbnail and file frame are reset to GONE first, because a reused holder may
        // still show them from an earlier message. Each branch below then turns on only what it
        // needs.
        imageView2.setVisibility(View.GONE);
        imageView3.setVisibility(View.GONE);
        frameLayout.setVisibility(View.GONE);
        if (attachment != null && preview != null) {
            // With a preview, its description replaces the body text. Images get a loaded
            // thumbnail at the reply thumbnail size. Audio only makes the thumbnail view visible.
            // Other files show the file icon, and show the file frame only when a background
            // resource is given.
            textView2.setText(preview.getDescription());
            if (preview.getIconRes() != 0) {
                imageView2.setImageResource(preview.getIconRes());
                imageView2.setVisibility(View.VISIBLE);
            }
            if (attachment.isImage()) {
                new ImageLoader(this.mContext).load(preview.getThumbnail(), imageView3, this.mContext.getResources().getDimensionPixelSize(R.dimen.reply_thumbnail_size));
                imageView3.setVisibility(View.VISIBLE);
                frameLayout.setVisibility(View.GONE);
            } else if (attachment.isAudio()) {
                imageView3.setVisibility(View.VISIBLE);
                frameLayout.setVisibility(View.GONE);
            } else if (preview.getFileIconRes() != 0) {
                imageView4.setImageResource(preview.getFileIconRes());
                if (preview.getBackgroundRes() != 0) {
                    frameLayout.setVisibility(View.VISIBLE);
                    frameLayout.setBackground(ContextCompat.getDrawable(this.mContext, preview.getBackgroundRes()));
                }
            }
        }
        // Posting defers the width adjustment until after the current layout pass, when the
        // measured widths it compares are available.
        this.llBubble.post(new Runnable() {
            @Override
            public final void run() {
                MessageViewHolder.adjustReplyWidth(MessageViewHolder.this);
            }
        });
    }

    public final void setReplyRoot(LinearLayout linearLayout) {
        Intrinsics.checkNotNullParameter(linearLayout, "<set-?>");
        this.rlReplyRoot = linearLayout;
    }

    public final void setBody(String str) {
        Intrinsics.checkNotNullParameter(str, "body");
        this.llText.setVisibility(View.VISIBLE);
        // tvBody is optional in the layout; llText is made visible even when it is absent. Text is
        // black on incoming bubbles and white on outgoing ones.
        TextView textView = (TextView) this.view.findViewById(R.id.tvBody);
        if (textView != null) {
            textView.setTextColor(this.incoming ? ContextCompat.getColor(this.mContext, android.R.color.black) : ContextCompat.getColor(this.mContext, android.R.color.white));
            textView.setText(str);
        }
    }

    public final void bindTimestamp(TextView textView, Date date) {
        CharSequence text = DateFormatter.formatTime(date);
        textView.setVisibility(View.VISIBLE);
        // Incoming timestamps are tinted translucent black and outgoing ones translucent white.
        // Only outgoing ones get the delivery-state suffix.
        ViewTintUtils.applyTint(textView, this.incoming ? ContextCompat.getColor(this.mContext, R.color.more_transparent_black) : ContextCompat.getColor(this.mContext, R.color.less_transparent_white));
        if (!this.incoming) {
            text = text + getStatusSuffix(getMessage().getState());
        }
        textView.setText(text);
    }

    public final void bindSender(boolean showName) {
        // Outgoing messages get neither name nor avatar. Incoming ones always get the avatar, and
        // get the name only when showName is true.
        if (this.incoming) {
            if (showName) {
                EmojiconTextView emojiconTextView = (EmojiconTextView) this.view.findViewById(R.id.tvMessageSender);
                if (DeviceUtils.useEmojiCompat()) {
                    Intrinsics.checkNotNull(emojiconTextView);
                    EmojiUtils.applyEmojiFont(emojiconTextView, this.mContext);
                }
                emojiconTextView.setText(EmojiUtils.parse(getSenderName(getMessageDetails(), showName)));
                Intrinsics.checkNotNull(emojiconTextView);
                // The name colour comes from the sender's user id, so the same sender is drawn in
                // the same colour.
                ViewTintUtils.applyTint(emojiconTextView, ContactColorHelper.getPrimaryColor(this.mContext, getMessageDetails().getUser().getId()));
                EmojiUtils.refreshEmoji(emojiconTextView);
            }
            AvatarLoader.loadAvatar(this.mContext, (ImageView) this.view.findViewById(R.id.ivAvatar), getMessageDetails().getUser().getId(), false);
        }
    }

    public final void bindStatus(MessageStatusDB.Companion.MsgStatus msgStatus) {
        TextView textView;
        Intrinsics.checkNotNullParameter(msgStatus, "status");
        if (this.tvStatusReceived == null) {
            this.tvStatusReceived = (TextView) this.view.findViewById(R.id.tvMessageStatusIndicatorReceived);
        }
        if (this.tvStatusRead == null) {
            this.tvStatusRead = (TextView) this.view.findViewById(R.id.tvMessageStatusIndicatorRead);
        }
        // A state value with no matching MessageState throws, as does an unmapped ordinal. Failed,
        // Sent and Idle change nothing. This method only shows labels and never hides them;
        // hideDeliveryStatus does that.
        MessageState state = MessageState.from(getMessage().getState());
        if (state != null) {
            switch (WhenMappings.$SwitchMap$com$welsanor$messaging$model$MessageState[state.ordinal()]) {
                case 1:
                    // ReceivedByRemote shows only the delivered time, and only when both the date
                    // and the label view exist.
                    Date deliveredAt = msgStatus.getDeliveredDate();
                    if (deliveredAt != null && (textView = this.tvStatusReceived) != null) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(this.mContext.getString(R.string.message_status_delivered_at, this.dateFormat.format(deliveredAt)));
                        return;
                    }
                    return;
                case 2:
                    // ReadByRemote shows the delivered time and the read time independently, so a
                    // missing delivered date does not block the read label.
                    Date deliveredAt2 = msgStatus.getDeliveredDate();
                    if (deliveredAt2 != null) {
                        TextView textView2 = this.tvStatusReceived;
                        if (textView2 != null) {
                            textView2.setVisibility(View.VISIBLE);
                            textView2.setText(this.mContext.getString(R.string.message_status_delivered_at, this.dateFormat.format(deliveredAt2)));
                        }
                    }
                    Date readAt = msgStatus.getReadDate();
                    if (readAt != null) {
                        TextView textView3 = this.tvStatusRead;
                        if (textView3 != null) {
                            textView3.setVisibility(View.VISIBLE);
                            textView3.setText(this.mContext.getString(R.string.message_status_read_at, this.dateFormat.format(readAt)));
                            return;
                        }
                        return;
                    }
                    return;
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                    return;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        } else {
            throw new NoWhenBranchMatchedException();
        }
    }

    public final void updateProgress(int progress) {
        // While the attachment is in progress, the download button is hidden and the bar shows the
        // given value. Otherwise only the bar is hidden, and the download button keeps whatever
        // visibility it had.
        if (Messaging.getInstance().attachmentMsgIdsInProgress.containsKey(getMessageDetails().getMessage().getMessageId())) {
            setDownloadVisible(false);
            setProgressVisible(true);
            this.pbFileProgress.setProgress(progress);
            return;
        }
        setProgressVisible(false);
    }
}

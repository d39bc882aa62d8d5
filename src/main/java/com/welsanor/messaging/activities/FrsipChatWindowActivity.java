/*
 * Runs a chat screen for a one-to-one chat, a group room, a broadcast to several groups or a
 * hotline conversation, picked from the launch intent's extras in onCreate. Text, files, voice
 * clips and locations go out as XMPP stanzas, are stored with messageStore.E0 and appended to the
 * shared messages list. Every change to that list is shown by posting a MessageListRefresher on
 * mainHandler, which builds the p10 adapter on its first run. Local broadcasts registered in
 * onCreate and onResume feed delivery, read, presence, attachment and group-name changes back into
 * the list and header. Subclasses supply colours, target activities, the file provider authority,
 * the call button and the adapter through the abstract methods.
 */
package com.welsanor.messaging.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welsanor.imagechooser.activity.NativePhotoPickerActivity;
import com.welsanor.imagechooser.activity.PreviewImageActivity;
import com.welsanor.imagechooser.camera.CameraActivity;
import com.welsanor.messaging.R;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import org.linphone.RootApplication;
import com.welsanor.messaging.crosssite.DomainManager;
import com.welsanor.messaging.shortcuts.FrsipEditReplyMessageActivity;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

import unnamed.FileUtil;
import unnamed.LocationPacketExtension;
import unnamed.RecipientExtension;
import unnamed.d70;
import unnamed.DeviceUtils;
import unnamed.AppSettings;
import unnamed.ReadConversationPacketExtension;
import unnamed.e70;
import unnamed.ReplyToPacketExtension;
import unnamed.f40;
import androidx.core.app.ShareCompat.IntentBuilder;
import androidx.fragment.app.FragmentTransaction;
import com.welsanor.messaging.model.BlockRepository;
import com.welsanor.messaging.v2.db.GroupType;
import com.welsanor.messaging.util.XmppConnectionUtils;
import unnamed.CrosssiteNameResolver;
import unnamed.ViewConversationPacketExtension;
import unnamed.Logger;
import unnamed.JidUtils;
import androidx.core.content.ContextCompat;
import unnamed.ReplyChipListener;
import unnamed.ReplyChipGroup;
import unnamed.l20;
import androidx.core.view.GestureDetectorCompat;
import unnamed.HistoryAccess;
import unnamed.MessageNotifier;
import unnamed.p10;
import unnamed.FileChooser;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import unnamed.PermissionUtils;
import unnamed.TransferTabListener;
import unnamed.ChatMessageManager;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.data.Attachment;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.ContactPickerFragment;
import unnamed.t40;
import unnamed.AvatarLoader;
import unnamed.u40;
import unnamed.v10;
import unnamed.v20;
import unnamed.v40;
import unnamed.AttachmentDownloadTask;
import unnamed.x40;
import unnamed.x60;
import unnamed.ImageFileDirectory;
import com.welsanor.messaging.model.MessageState;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Singleton;
import unnamed.AttachmentUploadTask;
import unnamed.y20;
import unnamed.y40;
import com.rockerhieu.emojicon.emoji.Emojicon;
import unnamed.z40;

/**
 * This activity renders the chat conversation screen.
 */
public abstract class FrsipChatWindowActivity extends AppCompatActivity
        implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, p10.f {
    /**
     * Runs audioTimerTask on the main thread while a voice clip is being recorded. The record
     * touch listener posts the task on press and removes it on release, and startRecording removes
     * it when the permission is missing.
     */
    public Handler audioHandler;
    public Runnable audioTimerTask;
    /**
     * Milliseconds since recordStartMillis, refreshed on every 200 ms timer tick.
     * isRecordingLongEnough compares this value with 500, so it reflects the last tick rather than
     * the exact moment of release.
     */
    public long recordElapsedMillis;
    public ImageView attachmentIcon;
    /**
     * Seconds part of the elapsed recording, from 0 to 59, shown after the minutes in
     * recordTimerView.
     */
    public int recordSeconds;
    public ImageView emoticonIcon;
    public int recordMinutes;
    public ImageView sendIcon;
    /**
     * Zero means the timer has not ticked yet. The first tick of audioTimerTask stores the current
     * time here, so elapsed time is counted from that tick and not from the press.
     */
    public long recordStartMillis;
    public ImageView recordIcon;
    /**
     * The single player for voice messages. playAudio releases any earlier player before creating
     * a new one, and onPause and onDestroy release it so playback does not outlive the visible
     * screen.
     */
    public MediaPlayer mediaPlayer;
    /**
     * The last audio-too-short toast. It is cancelled before a new one is shown, so repeated short
     * presses replace the message instead of queueing several toasts.
     */
    public Toast toast;
    public EditText messageInput;
    public TextView messageTimeView;
    public TextView subtitleView;
    public TextView lastActivityView;
    public ImageButton callButton;
    public RecyclerView messageList;
    public ImageButton videoCallButton;
    public LinearLayoutManager layoutManager;
    /**
     * The entry the next send replies to, or null. Senders read its b as the reply id and call
     * clearReply afterwards; MessageListRefresher can restore it from the saved reply draft.
     */
    public y40 replyItem;
    /**
     * Set by setConnection from onCreate and from connectionReceiver. queryLastActivity checks it
     * before sending presence, and sendToGroups uses it to get a MultiUserChat for rooms not found
     * locally.
     */
    public XMPPConnection xmppConnection;
    public String recordFilePath;
    public RelativeLayout replyLayout;
    public RelativeLayout editorLayout;
    public EmojiconTextView replyBodyView;
    public RelativeLayout headerLayout;
    public TextView replySenderView;
    public ImageView replyFileIconView;
    public FrameLayout replyAttachmentLayout;
    public FrameLayout replyFileLayout;
    public ImageView replyThumbnailView;
    public ImageView replyFileThumbnailView;
    public ImageView replyAvatarView;
    /**
     * The pending last-activity query. queryLastActivity removes the old one from
     * lastActivityHandler before posting a new one, and onPause removes it, so at most one waits
     * on the handler.
     */
    public LastActivityUpdater lastActivityTask;
    public ImageView removeReplyView;
    /**
     * The list the adapter shows. loadMessages replaces it with a new list from messageStore and
     * passes that list to the adapter with C0; send paths append to it and then post a refresh.
     */
    public ArrayList<y40> messages;
    public FrameLayout infoLayout;
    /**
     * Rebuilt by each loadMessages call with the loaded entries whose e is not null.
     */
    public ArrayList<y40> mediaMessages;
    public String caseId;
    public ReplyChipGroup chipHelper;
    public SwipeRefreshLayout swipeRefresh;
    public HorizontalScrollView defaultReplyScroll;
    public View emoticonButton;
    /**
     * The chat id from the other_id extra. Send paths append @ and a server or conference domain
     * to it, and the receivers compare broadcast extras against it to decide whether a broadcast
     * belongs to this screen.
     */
    public String otherId;
    /**
     * A fragment added once by initStateFragment; permission requests with codes 7 and 3 go
     * through it, with or without a callback.
     */
    public ContactPickerFragment stateFragment;
    /**
     * Never null after onCreate, since a missing serverName extra becomes the empty string; it is
     * compared with broadcast extras and passed to every domain lookup.
     */
    public String serverName;
    public FloatingActionButton scrollToBottomButton;
    /**
     * Id of the message to scroll to once the list is shown.
     */
    public String forwardMsgIdExtra;
    public GestureDetectorCompat gestureDetector;
    public InputMethodManager inputMethodManager;
    public Handler mainHandler;
    public TextView headingView;
    /**
     * True for group rooms. It decides between conference and server domains, groupchat and chat
     * message types, and whether mucRoom is looked up in onCreate, onResume and showSendPanel.
     */
    public boolean isMuc;
    /**
     * Student side of a hotline chat; selects sendStudentClickListener and makes loadMessages
     * query by hotline id.
     */
    public boolean isHotlineStudent;
    /**
     * Set in onCreate from l20.V(this), before any load or send reads it.
     */
    public l20 messageStore;
    /**
     * Agent side of a hotline chat; selects sendHotlineClickListener and makes loadMessages query
     * by case id.
     */
    public boolean isHotlineAgent;
    /**
     * The entire layout for sending text, emoji and attachments.
     */
    public View sendLayout;
    /**
     * When true, sends go to every id in broadcastGroups, showSendPanel and setConnection do
     * nothing, and onResume marks the first group as the current chat.
     */
    public boolean isBroadcasting;
    public View rootView;
    /**
     * Filled from the broadcastGroups string array extra, and left null when the extra is absent.
     */
    public ArrayList<String> broadcastGroups;
    public String hotlineId;
    /**
     * Fallback URI for results with request codes 2 and 1234 whose intent carries no data.
     * onActivityResult sets it back to null after handling any request code.
     */
    public Uri pendingUri;
    /**
     * Looked up with t40.z in onCreate, onResume and showSendPanel. Null means no room was found;
     * group sends, forwards and locations then send nothing, and the send bar is disabled.
     */
    public t40 mucRoom;
    /**
     * Null until the first MessageListRefresher runs, so code that may run earlier checks it first
     * or goes through getMessageAdapter.
     */
    public p10 messageAdapter;
    /**
     * Looked up for the hotline id in onCreate only for the two hotline roles; other screens leave
     * it null, so it is read only on hotline paths.
     */
    public u40 hotlineInfo;
    public FrameLayout sendButtonLayout;
    public View containerLayout;
    public FrameLayout attachmentLayout;
    /**
     * The application cast to FrsipApplication by updateAttachmentState, which reads its
     * file-transfer and chat flags.
     */
    public FrsipApplication featureState;
    public FrameLayout recordAudioLayout;
    /**
     * Whether the emoji container should stay visible across keyboard layouts. The global layout
     * listener shows or hides containerLayout from this flag each time the keyboard is measured.
     */
    public boolean panelOpen;
    /**
     * A textview that displays the timer for recording audio.
     */
    public TextView recordTimerView;
    /**
     * Paths from the filesToBeShared extra. The first MessageListRefresher that sees them sends
     * each one and then clears the list.
     */
    public ArrayList<String> filesToShare;
    public TextView recordInstructionView;
    /**
     * Runs LastActivityUpdater tasks; queryLastActivity posts them with a one second delay and
     * LastActivityUpdater reposts itself there while no connection exists.
     */
    public Handler lastActivityHandler = new Handler();
    /**
     * Set from the forward extra in onCreate; the next MessageListRefresher forwards that message
     * once and sets this back to null.
     */
    public String forwardMsgId = null;
    /**
     * Read by the global layout listener when the keyboard shows; if set, the list scrolls to its
     * last row and the flag is cleared.
     */
    public boolean shouldScrollToBottom = false;
    /**
     * Updated on each global layout from the height difference between the root view and the
     * content view.
     */
    public boolean keyboardVisible = false;
    /**
     * Contact name for one-to-one chats, set in onResume and updated when the cross-site resolver
     * answers; also used as the picker title.
     */
    public String recipientName = "";
    /**
     * False in compact mode. It hides the Reply menu entry and is handed to the adapter with z0 on
     * every refresh.
     */
    public boolean canReply = true;
    /**
     * Last visible adapter position from the scroll listeners. messageReceiver compares it with
     * the last index to decide whether a fetched chat log should scroll to the bottom.
     */
    public int lastVisibleItem = 0;
    /**
     * On finger up in the input field, closes the emoji panel and focuses the input; returning
     * v.onTouchEvent keeps the EditText's own touch handling such as cursor placement.
     */
    public View.OnTouchListener editTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        panelOpen = false;

                        // The next keyboard layout scrolls to the bottom unless all three hold:
                        // the emoji panel was showing, the keyboard height is known, and
                        // layoutManager.findLastVisibleItemPosition() is not the adapter's last index. This keeps a user
                        // who had scrolled up in place.
                        shouldScrollToBottom =
                                !(containerLayout.getVisibility() != View.GONE
                                        && keyboardHeight != 0
                                        && layoutManager.findLastVisibleItemPosition() != messageAdapter.getItemCount() - 1);
                        // The panel is hidden only after the flag above is computed, because that
                        // expression reads the panel's visibility.
                        containerLayout.setVisibility(View.GONE);
                        messageInput.requestFocus();
                    }
                    return v.onTouchEvent(event);
                }
            };
    public View.OnClickListener backClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            };
    public View.OnClickListener groupInfoClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FrsipChatWindowActivity.this, getGroupDetailActivity());
                    intent.putExtra("roomDetailsFor", otherId);
                    intent.putExtra("serverName", serverName);
                    startActivityForResult(intent, 101);
                }
            };
    public View.OnClickListener contactInfoClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FrsipChatWindowActivity.this, getContactDetailActivity());
                    intent.putExtra("com.welsanor.messaging.application.MessagingApplication.JID", otherId);
                    startActivity(intent);
                }
            };
    /**
     * The height of keyboard, used to resize the default emoji container.
     */
    public int keyboardHeight = 0;
    /**
     * Toggles the emoji container. The visibility before the click is read first so a tap while
     * the panel shows just closes it. When opening, the container takes the last measured keyboard
     * height, so the panel fills the space the keyboard used.
     */
    public View.OnClickListener emoticonClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int prevVisibility = containerLayout.getVisibility();
                    containerLayout.setVisibility(View.GONE);
                    hideKeyboard();

                    if (prevVisibility == View.GONE) {
                        if (keyboardHeight > 0) {
                            containerLayout.setLayoutParams(
                                    new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight));
                        }
                        containerLayout.setVisibility(View.VISIBLE);
                        panelOpen = true;
                        // With the keyboard hidden no layout pass will follow, so the list is
                        // scrolled here. With the keyboard up, the layout listener scrolls later
                        // only if the last row was already visible.
                        if (!keyboardVisible) {
                            messageList.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (messageAdapter.getItemCount() != 0) {
                                                // The smooth scroll is followed by a jump to the
                                                // same position, so the list ends on the last row
                                                // even if the animation is cut short.
                                                messageList.smoothScrollToPosition(
                                                        messageAdapter.getItemCount() - 1);
                                                messageList.scrollToPosition(
                                                        messageAdapter.getItemCount() - 1);
                                            }
                                        }
                                    });
                        } else {
                            shouldScrollToBottom =
                                    layoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount() - 1;
                        }
                    } else {
                        // A tap while the panel was showing leaves it hidden and records that it
                        // is closed.
                        panelOpen = false;
                    }
                }
            };
    /**
     * Saves every edit as the chat's draft and swaps the send and record buttons depending on
     * whether the input is empty.
     */
    public TextWatcher inputTextWatcher =
            new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Drafts are stored per otherId and serverName; MessageListRefresher puts a
                    // stored draft back into the input when it differs from the current text.
                    saveDraft(s.toString());
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // show send button if there's text, otherwise show the record audio button
                    if (!s.toString().equals("")) {
                        // Any text, even spaces, shows the send button; only an empty input shows
                        // the record button.
                        sendButtonLayout.setVisibility(View.VISIBLE);
                        recordAudioLayout.setVisibility(View.GONE);
                    } else {
                        sendButtonLayout.setVisibility(View.GONE);
                        recordAudioLayout.setVisibility(View.VISIBLE);
                    }

                    if (messageInput.getId() == R.id.sendText) {
                        return;
                    }
                    // The watcher detaches itself around setText so its own change does not call
                    // it again, then puts the cursor at start plus count.
                    messageInput.removeTextChangedListener(this);
                    String text =
                            s.toString()
                                    .replace(
                                            "/[\u1f60-\u1f64]|[\u2702-\u27b0]|[\u1f68-\u1f6c]|[\u1f30-\u1f70]{\u2600-\u26ff]/g",
                                            "");
                    messageInput.setText(text);
                    messageInput.setSelection(start + count);
                    messageInput.addTextChangedListener(this);
                }

                @Override
                public void beforeTextChanged(
                        CharSequence s, int start, int count, int after) {
                }
            };
    /**
     * Agent side of a hotline: sends the text in a y20 extension to otherId through
     * sendExtensionMessage, then stores and lists a local y40 entry that holds the same extension
     * in f.
     */
    public View.OnClickListener sendHotlineClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = messageInput.getText().toString();
                    if (TextUtils.isEmpty(msg)) return;
                    messageInput.setText(null);
                    if (!TextUtils.isEmpty(msg)) {
                        Date time = new Date(System.currentTimeMillis());
                        y20 newPacketExt =
                                new y20(hotlineId, 0, msg);
                        // caseId, the own bare JID and otherId are written into h, d and c before
                        // sending; sendExtensionMessage then sets b to 2 and writes d again.
                        newPacketExt.h = caseId;
                        newPacketExt.d = Messaging.getInstance().getSelfBareJID(FrsipChatWindowActivity.this);
                        newPacketExt.c = otherId;
                        sendExtensionMessage(newPacketExt);
                        String id = Messaging.getInstance().generateMessageId(FrsipChatWindowActivity.this);
                        final y40 item =
                                new y40(
                                        id,
                                        false,
                                        null,
                                        "",
                                        time,
                                        msg,
                                        true,
                                        "");
                        item.f = newPacketExt;
                        // The entry is saved with E0 before it is appended and the list refreshed,
                        // as in the other send paths.
                        messageStore.E0(item);
                        messages.add(item);
                        refreshMessages();
                    }
                }
            };
    /**
     * Plain chats and groups. The text is trimmed, so input of only spaces sends nothing, and
     * sendMessage does the sending, storing and listing.
     */
    public View.OnClickListener sendTextClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is copied into a local so the log line and the send use the same
                    // id.
                    final String otherId = FrsipChatWindowActivity.this.otherId;
                    String msg = messageInput.getText().toString().trim();
                    if (TextUtils.isEmpty(msg)) return;
                    messageInput.setText(null);

                    Logger.debug(
                            "Sending text ["
                                    + msg
                                    + "] to ["
                                    + otherId
                                    + "] isMuc is"
                                    + isMuc
                                    + " muc is "
                                    + mucRoom
                                    + " muc.muc is "
                                    + (mucRoom != null ? mucRoom.d : null));

                    sendMessage(msg, otherId);
                }
            };
    /**
     * Student side of a hotline. Unlike sendTextClickListener the text is not trimmed. b comes
     * from messageStore.T for the hotline and the case id from l0, and sendMessageWithExtension
     * chooses between a direct stanza and the v10 task.
     */
    public View.OnClickListener sendStudentClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = messageInput.getText().toString();
                    if (TextUtils.isEmpty(msg)) return;
                    messageInput.setText(null);
                    if (!TextUtils.isEmpty(msg)) {
                        Date time = new Date(System.currentTimeMillis());
                        y20 newPacketExt =
                                new y20(
                                        hotlineId,
                                        0,
                                        msg);
                        newPacketExt.b = messageStore.T(hotlineId);
                        String caseId = messageStore.l0(hotlineId);
                        // The same generated id names the sent stanza and the stored entry.
                        final String messageId = Messaging.getInstance().generateMessageId(FrsipChatWindowActivity.this);
                        sendMessageWithExtension(messageId, newPacketExt, caseId);
                        final y40 mitem =
                                new y40(
                                        messageId,
                                        false,
                                        caseId,
                                        "",
                                        time,
                                        msg,
                                        true,
                                        "");
                        mitem.f = newPacketExt;
                        messageStore.E0(mitem);
                        messages.add(mitem);
                        refreshMessages();
                    }
                }
            };
    /**
     * sendToGroups returns only the entry for the last group, so one entry is listed however many
     * groups get the text; with no groups it returns null and nothing is added.
     */
    public View.OnClickListener sendBroadcastClickListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String msg = messageInput.getText().toString();
                    if (TextUtils.isEmpty(msg)) return;
                    messageInput.setText(null);
                    y40 item = sendToGroups(msg, null);
                    if (item != null) messages.add(item);
                    refreshMessages();
                }
            };
    /**
     * Created by startRecording and stopped, released and set back to null by stopRecording.
     */
    public MediaRecorder mediaRecorder = null;
    /**
     * Records audio while the record button is held; sliding far away and releasing cancels.
     */
    public View.OnTouchListener recordTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    // The cancel zone is the view grown by 100 px plus one view size on each side:
                    // for a 60 by 60 button, width is 160 and the rect runs from (-160,-160) to
                    // (320,320) in the view's own coordinates.
                    int width = v.getWidth() + 100;
                    int height = v.getHeight() + 100;
                    Rect bounds = new Rect(-width, -height, width * 2, height * 2);
                    float x = event.getX();
                    float y = event.getY();
                    if (action == MotionEvent.ACTION_DOWN) {
                        v.setKeepScreenOn(true);
                        attachmentLayout.setVisibility(View.GONE);
                        messageInput.setVisibility(View.GONE);
                        recordTimerView.setVisibility(View.VISIBLE);
                        recordInstructionView.setVisibility(View.VISIBLE);
                        recordInstructionView.setText(getString(R.string.slide_to_cancel));
                        // The timer's first tick runs 200 ms after the press and only then sets
                        // recordStartMillis.
                        audioHandler.postDelayed(audioTimerTask, 200L);
                        startRecording();
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        v.setKeepScreenOn(false);
                        recordTimerView.setVisibility(View.GONE);
                        recordInstructionView.setVisibility(View.GONE);
                        attachmentLayout.setVisibility(View.VISIBLE);
                        messageInput.setVisibility(View.VISIBLE);
                        // Without the recording permission, startRecording has already reset the
                        // UI and asked for it, so nothing is stopped or sent here.
                        if (PermissionUtils.hasPermission(FrsipChatWindowActivity.this, 3)) {
                            stopRecording();
                            // A clip is sent only when the finger lifts inside the zone and the
                            // clip is longer than 500 ms. A cancel, a lift outside or a short clip
                            // deletes the file, and only the length case shows the too-short
                            // toast.
                            if (action == MotionEvent.ACTION_UP && bounds.contains((int) x, (int) y) && isRecordingLongEnough()) {
                                sendFile(
                                        new File(recordFilePath),
                                        false,
                                        true,
                                        replyItem != null && !replyItem.b.isEmpty() ? replyItem.b : "",
                                        "");
                                // The new entry was appended by sendFile, so its index is the last
                                // one.
                                messageList.scrollToPosition(messages.size() - 1);
                            } else {
                                new File(recordFilePath).delete();
                                if (!isRecordingLongEnough()) {
                                    if (toast != null) {
                                        toast.cancel();
                                    }
                                    toast = Toast.makeText(
                                            FrsipChatWindowActivity.this,
                                            R.string.audio_too_short_toast,
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                }
                            }
                        } else {
                            Logger.debug("Did not have audio permission");
                        }
                        // The path and all timer fields return to their idle values so the next
                        // press starts from zero, then the button is disabled for one second.
                        recordFilePath = "";
                        audioHandler.removeCallbacks(audioTimerTask);
                        recordSeconds = 0;
                        recordMinutes = 0;
                        recordElapsedMillis = 0;
                        recordStartMillis = 0L;
                        recordTimerView.setText("");
                        disableRecordButtonBriefly();
                        messageInput.requestFocus();
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (!bounds.contains((int) x, (int) y)) {
                            recordInstructionView.setText(getString(R.string.release_to_cancel));
                        } else {
                            recordInstructionView.setText(getString(R.string.slide_to_cancel));
                        }
                    }
                    return false;
                }
            };
    /**
     * Index in messages of the voice message now playing, or -1 when none is playing.
     */
    public int playingIndex = -1;
    /**
     * On an XMPP-connected broadcast, takes the current connection and queries the contact's last
     * activity again.
     */
    public BroadcastReceiver connectionReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    setConnection(XmppConnectionUtils.getInstance(FrsipChatWindowActivity.this).getConnection());
                    queryLastActivity();
                }
            };
    /**
     * Only a successful login refreshes the attachment and send availability; a failed or missing
     * result leaves the screen as it is.
     */
    public BroadcastReceiver loginReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean loginSuccessful =
                            intent.getBooleanExtra(
                                    "com.welsanor.messages.msg.im.login.finished.result", false);
                    if (loginSuccessful) {
                        updateAttachmentState();
                    }
                }
            };
    /**
     * A listener for attachment update broadcast.
     */
    public BroadcastReceiver attachmentUpdateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The id is looked up in the adapter's h0 map by onAttachmentUpdated, which
                    // redraws the matching row.
                    String attachmentId = intent.getStringExtra("com.welsanor.hkbu.message.id");
                    onAttachmentUpdated(attachmentId);
                }
            };
    /**
     * The broadcast is not read for an id, so every row currently on screen is rebound.
     */
    public BroadcastReceiver downloadFinishedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshVisibleRange();
                }
            };
    /**
     * A listener for group name change broadcast.
     */
    public BroadcastReceiver groupNameReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (!TextUtils.equals(
                            intent.getAction(),
                            "com.welsanor.messaging.extra.group.name.changed"))
                        return;
                    // Only group screens with a known room react to name changes.
                    if (!isMuc || mucRoom == null) return;

                    String groupId =
                            intent.getStringExtra(
                                    "com.welsanor.messaging.extra.group.name.changed.group_id");
                    String groupNameFromBroadcast =
                            intent.getStringExtra(
                                    "com.welsanor.messaging.extra.group.name.changed.group_name");
                    // An empty group id applies the name to this room; any other id must equal
                    // mucRoom.a.
                    if (!TextUtils.isEmpty(groupId) && !groupId.equals(mucRoom.a)) return;

                    // The broadcast name wins. The name from d70.d is logged when it differs and
                    // used only when the broadcast carries no name.
                    String groupName = d70.d(FrsipChatWindowActivity.this, mucRoom);
                    if (!TextUtils.equals(
                            groupName, groupNameFromBroadcast)) {
                        Logger.warn(
                                "getAppropriateGroupName != newGroupName:, %s vs %s",
                                groupName, groupNameFromBroadcast);
                    }
                    if (TextUtils.isEmpty(groupNameFromBroadcast))
                        groupNameFromBroadcast = groupName;
                    Logger.debug(
                            "Setting group title: %s, at: %d, from: groupNameChangedListener",
                            groupNameFromBroadcast, System.currentTimeMillis());
                    headingView.setText(groupNameFromBroadcast);
                }
            };
    /**
     * Moves the first entry whose b matches to Sent; updateMessageStatus ignores the change unless
     * Sent has a higher value than the entry's current state.
     */
    public BroadcastReceiver deliveredReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String messageId = intent.getStringExtra("com.welsanor.hkbu.message.id");
                    for (y40 item : messages) {
                        if (item.b.equals(messageId)) {
                            Logger.debug("messageIsDeliverdReceiver, messageId:%s", messageId);
                            updateMessageStatus(context, messageId, item, MessageState.Sent);
                            break;
                        }
                    }
                }
            };
    /**
     * Unlike the delivered receiver it does not stop at the first match, so every entry with that
     * b is moved to ReceivedByRemote.
     */
    public BroadcastReceiver receivedByRemoteReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String messageId = intent.getStringExtra("com.welsanor.hkbu.message.id");
                    for (y40 item : messages) {
                        if (item.b.equals(messageId)) {
                            Logger.debug("messageIsReceivedByRemote, messageId:%s", messageId);
                            updateMessageStatus(context, messageId, item, MessageState.ReceivedByRemote);
                        }
                    }
                }
            };
    /**
     * Marks the outgoing messages of this chat as read when the remote party has read them.
     */
    public BroadcastReceiver readReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String senderId = intent.getStringExtra("other_id");
                    String serverName = intent.getStringExtra("serverName");
                    intent.getStringExtra("com.welsanor.hkbu.message.id");
                    boolean isGroupMessage = intent.getBooleanExtra("key_msg_is_group", false);

                    Logger.debug("messageReadBroadcastReceiver");
                    // A group read update is ignored by a one-to-one screen, and a one-to-one
                    // update by a group screen.
                    if (isGroupMessage != isMuc) {
                        return;
                    }

                    // Both the chat id and the server name must match this screen.
                    if (!otherId.equals(senderId) || !FrsipChatWindowActivity.this.serverName.equals(serverName)) {
                        return;
                    }

                    // For groups the broadcast carries a count; a positive count reloads the list
                    // from the store without scrolling, while zero or a missing count (-1) does
                    // nothing.
                    if (isGroupMessage) {
                        int updatedCount =
                                intent.getIntExtra(
                                        "key_msg_update_count",
                                        -1);
                        if (updatedCount > 0) {
                            loadMessages(false);
                        }
                    } else {
                        // For one-to-one chats every entry whose a is false and whose state is
                        // neither Failed nor Idle becomes ReadByRemote, set directly without the
                        // forward-only check of updateMessageStatus, and the list is redrawn in
                        // place.
                        for (y40 item : messages) {
                            if (item.e() != MessageState.Failed.getValue() &&
                                    item.e() != MessageState.Idle.getValue() &&
                                    !item.a) {
                                item.m(MessageState.ReadByRemote.getValue());
                            }
                        }
                        postMessagesRefresh(false);
                    }
                }
            };
    /**
     * Closes this screen when leaving this room succeeded; failures and other rooms are ignored.
     */
    public BroadcastReceiver leaveRoomReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        boolean success =
                                intent.getBooleanExtra(
                                        "com.welsanor.hkbu.broadcast.key.success", false);
                        String roomId =
                                intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
                        if (roomId.equals(otherId) && success) {
                            finish();
                        }
                    }
                }
            };
    /**
     * Any presence change of this contact on this server triggers a new last-activity query.
     */
    public BroadcastReceiver presenceReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String otherId = intent.getStringExtra("other_id");
                        String serverName = intent.getStringExtra("serverName");

                        if (otherId.equals(FrsipChatWindowActivity.this.otherId)
                                && serverName.equals(FrsipChatWindowActivity.this.serverName)) {
                            queryLastActivity();
                        }
                    }
                }
            };
    /**
     * Registered in onResume and removed in onPause, so new messages and fetched logs are handled
     * only while the screen is in front.
     */
    public BroadcastReceiver messageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug("Message received");
                    if (intent != null) {
                        if ("com.welsanor.messaging.broadcast.message.did.receive"
                                .equals(intent.getAction())) {
                            String messageId =
                                    intent.getStringExtra(
                                            "com.welsanor.messaging.intent.extra.messageId");
                            if (messageId != null) {
                                // A single new message is read by id from the store;
                                // refreshMessage marks it j if needed and adds it to the adapter
                                // with U.
                                y40 item = l20.V(context).d0(messageId);
                                if (item != null) {
                                    refreshMessage(item);
                                }
                            }
                        } else if ("com.welsanor.messaging.chat.log.did.fetch"
                                .equals(intent.getAction())) {
                            // A fetched chat log reloads the list when the is.view.conversation
                            // extra is true or missing. With 10 messages and lastVisibleItem 9, a
                            // log from this contact on this server scrolls to the bottom; any
                            // other log reloads in place.
                            boolean isViewActivity =
                                    intent.getBooleanExtra(
                                            "com.welsanor.messaging.chat.log.did.fetch.is.view.conversation",
                                            true);
                            final String sender =
                                    intent.getStringExtra(
                                            "com.welsanor.messaging.chat.log.did.fetch.sender");
                            String senderId = JidUtils.INSTANCE.parseLocalpart(sender);
                            String senderServerName =
                                    DomainManager.getServerNameForDomain(context, JidUtils.INSTANCE.parseDomain(sender));
                            if (isViewActivity) {
                                final boolean scrollToBottom =
                                        lastVisibleItem
                                                == (messages != null ? messages.size() - 1 : 0)
                                                && otherId.equals(senderId)
                                                && serverName.equals(senderServerName);

                                loadMessages(scrollToBottom);
                            }
                        } else {
                            Logger.error("Received Unknown Broadcast");
                        }
                    }
                }
            };
    /**
     * Loads older history when scrolling stops at the top. loadOlderMessages removes this listener
     * while a load runs and adds it back only if more history remains, so scrolling cannot start a
     * second load meanwhile.
     */
    public RecyclerView.OnScrollListener olderScrollListener =
            new RecyclerView.OnScrollListener() {
                // Updated in onScrolled, so it holds the first fully visible position from the
                // last scroll before the state went idle.
                public int firstVisibleItem;
                public int visibleItemCount;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Older history is requested only when scrolling has stopped with the first
                    // item in view and HistoryAccess allows it for this chat.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && firstVisibleItem == 0) { // if is at the top
                        if (HistoryAccess.canLoadMore(
                                FrsipChatWindowActivity.this,
                                Messaging.getInstance().getLocalUserId(FrsipChatWindowActivity.this),
                                otherId)) {
                            loadOlderMessages(false);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        if (messageAdapter.g0().size() > 0) {
                            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                            // visibleItemCount holds the last fully visible position; when that is
                            // not the last message index, the scroll-to-bottom button is shown.
                            visibleItemCount = layoutManager.findLastCompletelyVisibleItemPosition();

                            // The date label follows the first, possibly partial, row; the bounds
                            // check skips -1 when nothing is laid out.
                            final int pos = layoutManager.findFirstVisibleItemPosition();
                            if (pos > -1 && pos < messageAdapter.g0().size()) {
                                y40 messageItem = (y40) messageAdapter.g0().get(pos);
                                setTimeText(messageItem);
                            }
                            if (visibleItemCount != messages.size() - 1) {
                                showScrollToBottom();
                            } else {
                                hideScrollToBottom();
                            }
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        }
                    } catch (Exception e) {
                        Logger.error(
                                "Experienced crash in onScrolled. Ignoring "
                                        + e.getMessage());
                    }
                }
            };
    /**
     * Same bookkeeping as olderScrollListener but never removed, so the date label, the scroll
     * button and lastVisibleItem stay current while older history loads.
     */
    public RecyclerView.OnScrollListener visibleScrollListener =
            new RecyclerView.OnScrollListener() {
                public int visibleItemCount;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    try {
                        if (messageAdapter.g0().size() > 0) {
                            layoutManager.findFirstCompletelyVisibleItemPosition();
                            visibleItemCount = layoutManager.findLastCompletelyVisibleItemPosition();
                            final int pos = layoutManager.findFirstVisibleItemPosition();
                            if (pos > -1 && pos < messageAdapter.g0().size()) {
                                y40 messageItem = (y40) messageAdapter.g0().get(pos);
                                setTimeText(messageItem);
                            }
                            if (visibleItemCount != messages.size() - 1) {
                                showScrollToBottom();
                            } else {
                                hideScrollToBottom();
                            }
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                        }
                    } catch (Exception e) {
                        Logger.error(
                                "Experienced crash in onScrolled. Ignoring "
                                        + e.getMessage());
                    }
                }
            };
    /**
     * Reused buffer for getLocationOnScreen in the tap detector, so no array is allocated per tap.
     */
    public final int[] locationOnScreen = new int[2];
    public boolean menuOpen = false;
    /**
     * Dismissing the message popup, by choice or by tapping away, clears menuOpen.
     */
    public PopupMenu.OnDismissListener popupDismissListener =
            new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu popupMenu) {
                    clearMenuFlag();
                }
            };
    /**
     * When a row is recycled, its i0 animation, if any, is stopped and put back on its first frame
     * so the reused row does not start mid-animation.
     */
    public RecyclerView.RecyclerListener detachedViewRecycler =
            new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
                    p10.j messageHolder = (p10.j) viewHolder;
                    if (messageHolder != null) {
                        AnimationDrawable animatorDrawable = messageHolder.i0;
                        if (animatorDrawable != null) {
                            animatorDrawable.stop();
                            messageHolder.i0.selectDrawable(0);
                        }
                    }
                }
            };

    /**
     * Hide the soft keyboard of the given activity.
     */
    public static void hideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * Runs the download only after stateFragment reports permission code 7 granted; on denial the
     * task is dropped with a log line. Tasks use the shared thread pool, so several downloads can
     * run together.
     */
    private void startDownload(final AttachmentDownloadTask downloadTask) {
        stateFragment.requestPermission(7, new TransferTabListener.TransferTabCallback() {
            @Override
            public void onPermissionGranted() {
                Logger.debug("onPermissionGranted, start download");
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }

            @Override
            public void onPermissionDenied() {
                Logger.debug("onPermissionDenied()");
            }
        });
    }

    /**
     * Pads a number below ten with a leading zero.
     */
    public static String padTwoDigits(int number) {
        // Example: 7 gives "07", while 10 and above are returned unchanged, such as 125 as "125".
        if (number >= 10) {
            return String.valueOf(number);
        }
        return "0" + String.valueOf(number);
    }

    /**
     * Play audio file.
     *
     * @param messageItem the item to be played.
     * @param index       the index we have to update.
     */
    public final void playAudio(final y40 messageItem, int index) {
        // The previous clip is stopped first: its l flag and wave animation are cleared before the
        // player is replaced.
        if (playingIndex != -1) {
            messages.get(playingIndex).l = false;
            setAudioWaveAnimating(messages.get(playingIndex).b, false);
            playingIndex = -1;
        }

        releaseMediaPlayer();

        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(messageItem.e.g.getPath());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Completion and error both release the player and reset the same flags, so playingIndex
        // returns to -1 either way.
        mediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        releaseMediaPlayer();
                        messageItem.l = false;
                        setAudioWaveAnimating(messageItem.b, false);
                        playingIndex = -1;
                    }
                });

        mediaPlayer.setOnErrorListener(
                new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        releaseMediaPlayer();
                        messageItem.l = false;
                        setAudioWaveAnimating(messageItem.b, false);
                        playingIndex = -1;

                        // Returning false lets MediaPlayer call the completion listener as well;
                        // releaseMediaPlayer does nothing on its second call because the field is
                        // already null.
                        return false;
                    }
                });

        mediaPlayer.start();
        messageItem.l = true;
        setAudioWaveAnimating(messageItem.b, true);
        // index must be the item's position in messages, because the next playAudio uses it to
        // find the clip to stop.
        playingIndex = index;
    }

    /**
     * Disables the record button for one second; the 500 ms ticks do nothing and only onFinish
     * re-enables it.
     */
    public final void disableRecordButtonBriefly() {
        recordAudioLayout.setEnabled(false);

        // used to prevent spamming and make sure that we don't send too many messages saying that
        // the message are too short
        new CountDownTimer(1000L, 500L) {
            @Override
            public void onFinish() {
                recordAudioLayout.setEnabled(true);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Does nothing when no player exists, so completion, error, pause, destroy and a new playAudio
     * can all call it.
     */
    public final void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Show the preview of the message being replied to.
     */
    public final void showReplyPreview(y40 item) {
        // The reply id is saved as a draft at once, so a later MessageListRefresher can bring the
        // preview back after the screen returns.
        replyItem = item;
        saveReplyDraft(item.b);
        // The preview file is g, or h when g is null; it stays null when there is no e or neither
        // file is set.
        v20 attachment = replyItem.e;
        File attachmentFile;
        if (attachment != null) {
            attachmentFile = attachment.g;
            if (attachmentFile == null) {
                attachmentFile = attachment.h;
            }
        } else {
            attachmentFile = null;
        }
        // Audio and image previews both need a file; an entry with e but no file falls to the
        // generic file branch below.
        boolean isAudio = replyItem.h() && attachmentFile != null;
        boolean hasAttachment = replyItem.e != null;
        boolean isImage = (replyItem.i() || replyItem.a()) && attachmentFile != null;
        messageAdapter.G0(replySenderView, replyItem);
        String body;
        if (hasAttachment) {
            int iconRes;
            if (isImage) {
                // Images show a thumbnail of g, or of h when g is null, and a placeholder drawable
                // when neither exists.
                body = getString(R.string.photo);
                iconRes = R.drawable.ic_photo_reply;
                File thumbnailFile = replyItem.e.g;
                if (thumbnailFile == null) {
                    thumbnailFile = replyItem.e.h;
                }
                if (thumbnailFile == null) {
                    replyThumbnailView.setImageResource(R.drawable.made_no_image);
                } else {
                    String path = thumbnailFile.getPath();
                    new f40(this).c(path, replyThumbnailView);
                }
                replyAttachmentLayout.setVisibility(View.VISIBLE);
                replyThumbnailView.setVisibility(View.VISIBLE);
                replyFileThumbnailView.setVisibility(View.GONE);
                replyFileLayout.setVisibility(View.GONE);
            } else if (isAudio) {
                // Audio shows the m text, falling back to x60.x of g when m is empty.
                body = replyItem.m;
                if (body.isEmpty()) {
                    body = x60.x(this, replyItem.e.g);
                }
                iconRes = R.drawable.ic_audio_reply;
                replyAttachmentLayout.setVisibility(View.GONE);
                replyThumbnailView.setVisibility(View.GONE);
                replyFileThumbnailView.setVisibility(View.GONE);
                replyFileLayout.setVisibility(View.GONE);
            } else {
                body = replyItem.e.a();
                iconRes = R.drawable.ic_file_reply;
                int fileIcon;
                int fileBackground;
                // The icon and circle background come from x60.w of the file name: 0 to 3 pick the
                // audio, video, text and pdf drawables, and any other value the binary ones.
                switch (x60.w(replyItem.e.a())) {
                    case 0:
                        fileIcon = R.drawable.ic_attachment_audio;
                        fileBackground = R.drawable.circle_attachment_audio_bg;
                        break;
                    case 1:
                        fileIcon = R.drawable.ic_attachment_video;
                        fileBackground = R.drawable.circle_attachment_video_bg;
                        break;
                    case 2:
                        fileIcon = R.drawable.ic_attachment_text;
                        fileBackground = R.drawable.circle_attachment_text_bg;
                        break;
                    case 3:
                        fileIcon = R.drawable.ic_attachment_pdf;
                        fileBackground = R.drawable.circle_attachment_pdf_bg;
                        break;
                    default:
                        fileIcon = R.drawable.ic_attachment_binary;
                        fileBackground = R.drawable.circle_attachment_binary_bg;
                        break;
                }
                replyFileThumbnailView.setImageResource(fileIcon);
                replyFileLayout.setBackground(ContextCompat.getDrawable(this, fileBackground));
                replyAttachmentLayout.setVisibility(View.VISIBLE);
                replyThumbnailView.setVisibility(View.GONE);
                replyFileThumbnailView.setVisibility(View.VISIBLE);
                replyFileLayout.setVisibility(View.VISIBLE);
            }
            replyFileIconView.setImageResource(iconRes);
            replyFileIconView.setVisibility(View.VISIBLE);
            // The small type icon is tinted the same translucent black for all three attachment
            // kinds.
            AppSettings.tintDrawable(replyFileIconView.getDrawable(), ContextCompat.getColor(this, R.color.more_transparent_black));
        } else {
            // Entries without e show their g text and hide all attachment views.
            body = replyItem.g;
            replyFileIconView.setVisibility(View.GONE);
            replyAttachmentLayout.setVisibility(View.GONE);
            replyFileThumbnailView.setVisibility(View.GONE);
            replyFileLayout.setVisibility(View.GONE);
        }
        String avatarId = Messaging.getInstance().getLocalUserId(this);
        // For entries with a set, the avatar id is the sender h in groups, or c when h is null
        // or the chat is one-to-one. Otherwise it is the user's own id.
        if (replyItem.a) {
            if (isMuc) {
                String sender = replyItem.h;
                if (sender != null) {
                    avatarId = sender;
                } else {
                    avatarId = replyItem.c;
                }
            } else {
                avatarId = replyItem.c;
            }
        }
        AvatarLoader.load(this, replyAvatarView, avatarId, false);
        replyBodyView.setText(body);
        replyLayout.setVisibility(View.VISIBLE);
        replySenderView.setVisibility(View.VISIBLE);
        replySenderView.setSelected(true);
    }

    /**
     * Sends each file with the caption at the same index, so captions needs at least as many
     * entries as files. All files share the reply id read here, even though each sendFile clears
     * the reply afterwards.
     */
    public final void sendFiles(ArrayList<File> files, boolean isImage, boolean isVoice, ArrayList<String> captions) {
        String replyMessageId = replyItem != null && !replyItem.b.isEmpty() ? replyItem.b : "";
        for (int i = 0; i < files.size(); i++) {
            sendFile(files.get(i), isImage, isVoice, replyMessageId, captions.get(i));
        }
    }

    /**
     * Reuses the fragment found by its tag, which the fragment manager restores after re-creation,
     * and adds a new one only when none is found, so re-creation does not add a second one.
     */
    public final void initStateFragment() {
        stateFragment = (ContactPickerFragment) getSupportFragmentManager().findFragmentByTag(ContactPickerFragment.getFragmentTag());
        if (stateFragment == null) {
            stateFragment = ContactPickerFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(stateFragment, ContactPickerFragment.getFragmentTag());
            transaction.commit();
        }
    }

    /**
     * With a non-zero b and a case id, the extension goes straight to the case JID with a delivery
     * receipt request, plus a copy to the own bare JID tagged with RecipientExtension. Otherwise
     * the v10 task takes over, given hotlineInfo.d, the own JID, the connection, the hotline id
     * and the extension.
     */
    public void sendMessageWithExtension(String messageId, y20 extension, String caseId) {
        if (extension.b != 0 && !TextUtils.isEmpty(caseId)) {
            Message message = new Message(JidUtils.toJid(caseId), Message.Type.chat);
            message.setPacketID(messageId);
            message.addExtension(extension);
            DeliveryReceiptManager.addDeliveryReceiptRequest(message);
            XmppConnectionUtils.getInstance(this).sendStanza(message, null);
            // copy to self
            Stanza selfCopy = new Message(JidUtils.toJid(Messaging.getInstance().getSelfBareJID(this)), Message.Type.chat);
            selfCopy.addExtension(extension);
            selfCopy.addExtension(new RecipientExtension(caseId));
            XmppConnectionUtils.getInstance(this).sendStanza(selfCopy, null);
        } else {
            new v10(this, hotlineInfo.d, Messaging.getInstance().getSelfBareJID(this), xmppConnection, hotlineId, extension).execute(new Void[0]);
        }
    }

    /**
     * Broadcast screens and one-to-one chats keep the send bar as it is; for groups the room is
     * read again and the send bar shown or hidden from it.
     */
    public final void showSendPanel() {
        if (isBroadcasting) return;
        if (isMuc) {
            mucRoom =
                    t40.z(
                            this,
                            otherId,
                            serverName);

            boolean userIsJoined = false;
            if (mucRoom != null) {
                // Sending is enabled when some participant is the user and the room is not
                // blocked. A missing room disables it.
                for (z40 participant : mucRoom.c_3) {
                    if (participant.i(this) && !BlockRepository.isBlocked(this, mucRoom.a)) {
                        userIsJoined = true;
                        break;
                    }
                }
            }
            if (!userIsJoined) {
                disableSending();
            } else {
                enableSending();
            }
        }
    }

    public final void sendFile(File file, boolean isImage, boolean isVoice, String replyMessageId, String caption) {
        // The message is stored and listed at once; the upload sends it when the server has the
        // file, or marks it failed.
        String messageId = Messaging.getInstance().generateMessageId(this);
        // An unknown MIME type is stored as an empty string; voice clips get 1 as the last
        // Attachment argument and other files 0.
        String mimeType = FileUtil.getMimeType(file);
        Attachment attachment = new Attachment(messageId, "", file.length(), file.getName(),
                mimeType != null ? mimeType : "", isVoice ? 1 : 0);
        y40 item = new y40(messageId, false, otherId, serverName, new Date(System.currentTimeMillis()), caption, true, replyMessageId);
        item.e = new v20(attachment, false);
        item.m = caption;
        // In groups h is set to the local user id, as in the other group send paths.
        if (isMuc) {
            item.h = Messaging.getInstance().getLocalUserId(this);
        }
        messageStore.E0(item);
        messages.add(item);
        refreshMessages();
        new AttachmentUploadTask(file, messageId, otherId, this, isMuc, isVoice ? 1 : 0, isImage, serverName,
                replyMessageId, caption)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        // The reply is cleared after the upload task was created with the reply id, so the task
        // still carries it.
        clearReply();
    }

    /**
     * Sets b to 2 and d to the own bare JID, then sends the extension to otherId and also to the
     * own bare JID tagged with RecipientExtension; both stanzas get the same extension object.
     */
    public void sendExtensionMessage(y20 extension) {
        extension.b = 2;
        extension.d = Messaging.getInstance().getSelfBareJID(this);
        Stanza stanza = new Message(JidUtils.toJid(otherId), Message.Type.chat);
        stanza.addExtension(extension);
        XmppConnectionUtils.getInstance(this).sendStanza(stanza, null);
        // copy to self
        Stanza selfCopy = new Message(JidUtils.toJid(Messaging.getInstance().getSelfBareJID(this)), Message.Type.chat);
        selfCopy.addExtension(extension);
        selfCopy.addExtension(new RecipientExtension(otherId));
        XmppConnectionUtils.getInstance(this).sendStanza(selfCopy, null);
    }

    /**
     * Confirm deletion of a message.
     */
    public final void confirmDeleteMessage(final y40 item) {
        // Entries with e ask first, with a checkbox, checked by default, to delete the local file
        // too; other entries are deleted from the store at once without a dialog.
        if (item.e != null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_delete_message, null);
            final CheckBox deleteFileCheckBox = (CheckBox) view.findViewById(R.id.cbDeleteFile);
            deleteFileCheckBox.setChecked(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setTitle(R.string.deleting_message);
            builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // With the box checked, g is deleted when present, calling x60.e first only if
                    // its path contains x60.G(); without g, h is passed to x60.e and then deleted.
                    if (deleteFileCheckBox.isChecked()) {
                        v20 attachment = item.e;
                        File file = attachment.g;
                        if (file != null) {
                            if (file.getPath().contains(x60.G())) {
                                x60.e(FrsipChatWindowActivity.this, item.e.g);
                            }
                            item.e.g.delete();
                        } else {
                            File thumbnail = attachment.h;
                            if (thumbnail != null) {
                                x60.e(FrsipChatWindowActivity.this, thumbnail);
                                item.e.h.delete();
                            }
                        }
                    }
                    // The entry leaves the list only when the store reports the delete succeeded;
                    // otherwise a toast appears and the list is unchanged.
                    if (l20.V(getApplicationContext()).x(item.b)) {
                        messages.remove(item);
                        refreshMessages();
                    } else {
                        Toast.makeText(FrsipChatWindowActivity.this, R.string.error_deleting_message, Toast.LENGTH_LONG).show();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.show();
        } else if (l20.V(this).x(item.b)) {
            messages.remove(item);
            refreshMessages();
        }
    }

    /**
     * Send a message to every broadcast group.
     *
     * @return the item of the last message sent, or null
     */
    public y40 sendToGroups(String msg, v20 attachment) {
        // With a null or empty group list nothing is sent and null is returned.
        boolean hasGroups = broadcastGroups != null && !broadcastGroups.isEmpty();
        y40 item = null;
        if (hasGroups) {
            // All stanzas share one timestamp, while each group gets its own generated stanza id.
            Date time = new Date(System.currentTimeMillis());
            for (int i = 0; i < broadcastGroups.size(); i++) {
                final Message message = new Message();
                message.setStanzaId(Messaging.getInstance().generateMessageId(this));
                message.setBody(msg);
                message.setFrom(Messaging.getInstance().getSelfFullJID(this));
                message.setType(Message.Type.groupchat);
                String groupId = broadcastGroups.get(i);
                String groupJid = Messaging.getRoomJid(this, groupId);
                t40 room = t40.z(this, groupId, serverName);
                if (room == null) {
                    // join the room just long enough to send the message
                    final MultiUserChat multiUserChat = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(JidUtils.toEntityBareJid(groupId));
                    // setMaxChars(0) asks the room for no history on join, since only the send is
                    // needed.
                    final DiscussionHistory history = new DiscussionHistory();
                    history.setMaxChars(0);
                    message.setTo(groupJid);
                    // Join, send and leave run on a new thread because join blocks for up to
                    // 120000 ms; the send is attempted even when the join threw.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                multiUserChat.join(JidUtils.toResourcepart(Messaging.getInstance().getSelfFullJID(FrsipChatWindowActivity.this)), null, history, 120000L);
                            } catch (XMPPException.XMPPErrorException | SmackException.NoResponseException | SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                            XmppConnectionUtils.getInstance(FrsipChatWindowActivity.this).sendStanza(message, multiUserChat);
                            try {
                                multiUserChat.leave();
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // Entries for rooms reached this way are neither saved with E0 nor given h,
                    // unlike the branch below.
                    String replyMessageId = replyItem != null && !replyItem.b.isEmpty() ? replyItem.b : "";
                    item = new y40(message.getStanzaId(), false, groupId, serverName, time, message.getBody(), true, replyMessageId);
                    item.j = true;
                    item.e = attachment;
                } else {
                    // Known rooms send through room.d without joining, and the entry is saved with
                    // the local user id in h.
                    message.setTo(groupJid);
                    XmppConnectionUtils.getInstance(this).sendStanza(message, room.d);
                    String replyMessageId = replyItem != null && !replyItem.b.isEmpty() ? replyItem.b : "";
                    item = new y40(message.getStanzaId(), false, groupId, serverName, time, message.getBody(), true, replyMessageId);
                    item.j = true;
                    item.e = attachment;
                    item.h = Messaging.getInstance().getLocalUserId(this);
                    messageStore.E0(item);
                }
            }
        }
        return item;
    }

    /**
     * Hides the whole send bar and the default reply chips; enableSending shows both again.
     */
    public void disableSending() {
        sendLayout.setVisibility(View.GONE);
        setDefaultReplyVisible(false);
    }

    /**
     * Does nothing unless the subclass enables read packets. Otherwise sends a
     * ReadConversationPacketExtension naming the chat's JID and the entry's b; groups use the
     * conference domain, one-to-one chats the server domain.
     */
    public final void sendReadConversation(y40 messageItem) {
        if (!isReadFeatureAvailable()) {
            return;
        }
        if (messageItem != null && messageItem.b != null) {
            String target;
            if (isMuc) {
                target = otherId + "@" + DomainManager.getConferenceDomain(this, serverName);
            } else {
                target = otherId + "@" + DomainManager.getServerDomain(this, serverName);
            }
            Logger.debug("read feature is available. sending ReadConversationPacketExtension.. target:%s to:%s", target,
                    messageItem != null ? messageItem.g : null);
            ReadConversationPacketExtension readExtension = new ReadConversationPacketExtension(target, messageItem.b);
            // Reads in groups go out as groupchat only on a 5.3 or later server. All others go out as
            // normal messages.
            Message.Type type = AppSettings.isServerVersionAtLeast53(this) && isMuc ? Message.Type.groupchat : Message.Type.normal;
            Stanza stanza = new Message(JidUtils.toJid(target), type);
            stanza.addExtension(readExtension);
            // Each read packet gets a freshly generated stanza id.
            stanza.setStanzaId(Messaging.getInstance().generateMessageId(this));
            XmppConnectionUtils.getInstance(this).sendStanza(stanza, null);
            return;
        }
        Logger.error("sendReadConversationPacketExtension lastMessageItem is null or its id is, lastMessageItem:%s", messageItem);
    }

    public final void clearMenuFlag() {
        if (menuOpen) {
            menuOpen = false;
        }
    }

    /**
     * One-to-one: the message to the contact carries a delivery receipt request, and a copy to the
     * own bare JID carries RecipientExtension with the contact JID; both share the id and any
     * reply extension. Groups send one groupchat message through mucRoom.d. Without a joined room
     * nothing is sent or stored, but the reply is still cleared.
     */
    public final void sendMessage(String msg, String to) {
        String from = Messaging.getInstance().getSelfBareJID(this);
        String id = Messaging.getInstance().generateMessageId(this);
        Date time = new Date(System.currentTimeMillis());
        y40 item = null;
        if (!isMuc) {
            String jid = to + "@" + DomainManager.getServerDomain(this, serverName);
            Message message = new Message(JidUtils.toJid(jid), Message.Type.chat);
            message.setBody(msg);
            message.setPacketID(id);
            Message selfCopy = new Message(JidUtils.toJid(from), Message.Type.chat);
            DeliveryReceiptRequest.addTo(message);
            selfCopy.setPacketID(id);
            selfCopy.setBody(msg);
            selfCopy.addExtension(new RecipientExtension(jid));
            String replyMessageId;
            if (replyItem != null && !replyItem.b.isEmpty()) {
                replyMessageId = replyItem.b;
                message.addExtension(new ReplyToPacketExtension(replyMessageId));
                selfCopy.addExtension(new ReplyToPacketExtension(replyMessageId));
            } else {
                replyMessageId = "";
            }
            XmppConnectionUtils.getInstance(this).sendStanza(selfCopy, null);
            XmppConnectionUtils.getInstance(this).sendStanza(message, null);
            // The local entry reuses the stanza id, so later delivery and read broadcasts can find
            // it by b.
            item = new y40(id, false, to, serverName, time, msg, true, replyMessageId);
            messages.add(item);
            messageStore.E0(item);
            refreshMessages();
        } else if (mucRoom != null && mucRoom.d != null) {
            String jid = to + "@" + DomainManager.getConferenceDomain(this, serverName);
            Message message = new Message(JidUtils.toJid(jid), Message.Type.groupchat);
            String replyMessageId;
            if (replyItem != null && !replyItem.b.isEmpty()) {
                replyMessageId = replyItem.b;
                message.addExtension(new ReplyToPacketExtension(replyMessageId));
            } else {
                replyMessageId = "";
            }
            message.setBody(msg);
            message.setPacketID(id);
            message.setFrom(Messaging.getInstance().getSelfFullJID(this));
            message.setPacketID(id);
            if (AppSettings.isServerVersionAtLeast53(this)) {
                // add receipt request only if group chat delivery receipts are enabled
                DeliveryReceiptRequest.addTo(message);
            }
            XmppConnectionUtils.getInstance(this).sendStanza(message, mucRoom.d);
            item = new y40(id, false, to, serverName, time, msg, true, replyMessageId);
            // Group entries get the local user id in h.
            item.h = Messaging.getInstance().getLocalUserId(this);
            messages.add(item);
            messageStore.E0(item);
            refreshMessages();
        }
        // View and read notices follow only when a message was actually sent.
        if (item != null) {
            sendViewConversation(item);
            sendReadConversation(item);
        }
        clearReply();
    }

    /**
     * Subscribe to the recipient's presence and query its last activity.
     */
    public final void queryLastActivity() {
        // Without a live connection only a debug line is written; connectionReceiver calls this
        // again once a connection arrives.
        if (xmppConnection != null && xmppConnection.isConnected()) {
            try {
                String jid = DomainManager.buildServerAddress(this, otherId, serverName);
                Stanza presence = new Presence(Presence.Type.subscribe);
                presence.setTo(jid);
                xmppConnection.sendStanza(presence);
                // Any pending updater is removed first, so repeated calls from onResume, presence
                // and connection broadcasts leave one query, run one second later.
                if (lastActivityTask != null) {
                    lastActivityHandler.removeCallbacks(lastActivityTask);
                }
                lastActivityTask = new LastActivityUpdater(this, lastActivityView, jid);
                lastActivityHandler.postDelayed(lastActivityTask, 1000L);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            return;
        }
        Logger.debug("Connection is null or not connected. Won't query last activity");
    }

    public void sendViewConversation(y40 messageItem) {
        boolean isGroup = false;
        if (messageItem != null && messageItem.b != null) {
            // The group flag inside the extension is true only when the room is joined (mucRoom.d
            // set); a group screen without a joined room still names the conference domain but
            // sends false.
            String target = isMuc
                    ? otherId + "@" + DomainManager.getConferenceDomain(this, serverName)
                    : otherId + "@" + DomainManager.getServerDomain(this, serverName);
            if (isMuc && mucRoom != null && mucRoom.d != null) {
                isGroup = true;
            }
            ViewConversationPacketExtension viewExtension = new ViewConversationPacketExtension(target, isGroup);
            // The view packet is addressed to the user's own jid, not to the peer. The chat it
            // concerns travels inside the extension.
            Stanza stanza = new Message(JidUtils.toJid(Messaging.getInstance().getSelfBareJID(this)), Message.Type.normal);
            stanza.addExtension(viewExtension);
            stanza.setStanzaId(Messaging.getInstance().generateMessageId(this));
            XmppConnectionUtils.getInstance(this).sendStanza(stanza, null);
            return;
        }
        Logger.error("sendViewConversationPacketExtension lastMessageItem is null or its id is, lastMessageItem:%s", messageItem);
    }

    /**
     * Shows the send bar and, when enabled, the default reply chips.
     */
    public void enableSending() {
        sendLayout.setVisibility(View.VISIBLE);
        setDefaultReplyVisible(true);
    }

    /**
     * Stores the connection, read later by queryLastActivity and sendToGroups.
     */
    public void setConnection(XMPPConnection connection) {
        xmppConnection = connection;
        if (!isBroadcasting && connection != null) {
            if (isHotlineAgent) {
                new AndFilter(new v40(hotlineId, otherId), MessageTypeFilter.NORMAL_OR_CHAT);
            }
            AndFilter filter = isHotlineStudent
                    ? new AndFilter(new v40(hotlineId), MessageTypeFilter.NORMAL_OR_CHAT)
                    : new AndFilter(new FromMatchesFilter(JidUtils.toJid(otherId), true),
                    isMuc ? MessageTypeFilter.GROUPCHAT : MessageTypeFilter.CHAT);
            if (!isHotlineStudent) {
                new OrFilter(filter, new AndFilter(new FromMatchesFilter(JidUtils.toJid(otherId), true), MessageTypeFilter.NORMAL));
            }
        }
    }

    /**
     * Shows the spinner and detaches olderScrollListener, then asks fetchOlderMessages for entries
     * before the first listed entry's b, or before an empty anchor when the list is empty. Loaded
     * entries reach the adapter through V.
     */
    public final void loadOlderMessages(final boolean scrollToLoaded) {
        setRefreshing(true);
        messageList.removeOnScrollListener(olderScrollListener);
        fetchOlderMessages(messages != null && messages.size() != 0 ? messages.get(0).b : "", new OlderMessagesCallback() {
            @Override
            public void onLoaded(List<y40> list, boolean hasMore) {
                if (list != null) {
                    messageAdapter.V(list);
                    if (list.size() > 0) {
                        // With scrollToLoaded, as on the first load from loadMessages, the list
                        // jumps to the last loaded row: with 20 loaded rows it scrolls to position
                        // 19. Otherwise it is nudged up by 100 px.
                        if (scrollToLoaded) {
                            messageList.scrollToPosition(list.size() - 1);
                        } else {
                            messageList.smoothScrollBy(0, -100);
                        }
                    }
                }
                // The listener returns only when the archive reported more and the adapter is not
                // empty, so an empty chat does not retry on every idle scroll at the top.
                if (hasMore && messageAdapter.getItemCount() > 0) {
                    messageList.addOnScrollListener(olderScrollListener);
                } else {
                    messageList.removeOnScrollListener(olderScrollListener);
                }
                setRefreshing(false);
            }
        });
    }

    /**
     * Called for every edit by inputTextWatcher; the stored draft is keyed by chat id and server.
     */
    public final void saveDraft(String text) {
        Messaging.saveDraft(this, otherId, serverName, text);
    }

    /**
     * Builds the forwarded entry with y40.b for this chat and server, then sends its body, d() and
     * e under the entry's own b as stanza id. One-to-one sends a copy to the own JID first; groups
     * need a joined room, otherwise nothing is sent though the entry is still stored and shown.
     */
    public final void forwardMessage(String messageId) {
        String recipientId = otherId;
        String recipientServer = serverName;
        boolean isJoinedGroup = isMuc && mucRoom != null && mucRoom.d != null;
        y40 messageItem = y40.b(this, messageId, recipientId, recipientServer, isJoinedGroup);
        Logger.debug("Fowarding message id [" + messageId + "] to [" + otherId + "]");
        String jid;
        Message.Type type;
        if (!isMuc) {
            jid = DomainManager.buildServerAddress(this, otherId, serverName);
            type = Message.Type.chat;
        } else if (mucRoom != null && mucRoom.d != null) {
            jid = DomainManager.buildConferenceAddress(this, otherId, serverName);
            type = Message.Type.groupchat;
        } else {
            jid = "";
            type = null;
        }

        Message selfCopy = new Message(JidUtils.toJid(Messaging.getInstance().getSelfBareJID(this)), Message.Type.chat);
        Message message = new Message(JidUtils.toJid(jid), type);
        message.setBody(messageItem.g);
        selfCopy.setBody(messageItem.g);

        message.setPacketID(messageItem.b);
        selfCopy.setPacketID(messageItem.b);

        if (messageItem.d() != null) {
            message.addExtension(messageItem.d());
            selfCopy.addExtension(messageItem.d());
        }

        if (messageItem.e != null) {
            message.addExtension(messageItem.e);
            selfCopy.addExtension(messageItem.e);
        }

        selfCopy.addExtension(new RecipientExtension(jid));
        if (!isMuc) {
            DeliveryReceiptRequest.addTo(message);
            selfCopy.addExtension(new RecipientExtension(jid));
            // also send the message to self to update carbon states
            XmppConnectionUtils.getInstance(this).sendStanza(selfCopy, null);
            XmppConnectionUtils.getInstance(this).sendStanza(message, null);
        } else if (mucRoom != null && mucRoom.d != null) {
            message.setFrom(Messaging.getInstance().getSelfFullJID(this));
            if (AppSettings.isServerVersionAtLeast53(this)) {
                // add receipt request only if group chat delivery receipts are enabled
                DeliveryReceiptRequest.addTo(message);
            }
            XmppConnectionUtils.getInstance(this).sendStanza(message, mucRoom.d);
        }

        // The entry goes to the adapter directly with U, then a refresh is posted.
        messageStore.E0(messageItem);
        if (messageAdapter != null) {
            messageAdapter.U(messageItem);
        }
        refreshMessages();

        sendViewConversation(messageItem);
        sendReadConversation(messageItem);
    }

    /**
     * An empty id means no reply: MessageListRefresher skips restoring a preview when the saved
     * value is empty.
     */
    public final void saveReplyDraft(String messageId) {
        Messaging.saveReplyDraft(this, otherId, serverName, messageId);
    }

    /**
     * Falls back to the adapter set on the list, and can still return null before the first
     * refresh creates one.
     */
    public p10 getMessageAdapter() {
        if (messageAdapter == null) {
            messageAdapter = (p10) messageList.getAdapter();
        }
        return messageAdapter;
    }

    /**
     * Sets the group name as the window title.
     */
    public final String setInitialGroupName() {
        // Only group screens with a room get their title here; onResume titles the other screens.
        if (isMuc && mucRoom != null) {
            String groupName = d70.d(this, mucRoom);
            Logger.debug(
                    "Setting group title: %s, at: %d, from: setInitialGroupName",
                    groupName, System.currentTimeMillis());
            headingView.setText(groupName);
        }
        return null;
    }

    /**
     * Posting to mainHandler, created on the main thread in onCreate, runs the refresh on that
     * thread after the current call returns.
     */
    public void refreshMessages() {
        mainHandler.post(new MessageListRefresher());
    }

    /**
     * Marks an entry whose j is false as true and saves it with c1 before the posted refresh adds
     * it through U.
     */
    public void refreshMessage(y40 messageItem) {
        if (!messageItem.j) {
            messageItem.j = true;
            messageStore.c1(messageItem);
        }
        mainHandler.post(new MessageListRefresher(messageItem));
    }

    /**
     * Redraws the whole list; false keeps the scroll position, as the status receivers need.
     */
    public void postMessagesRefresh(boolean scrollToBottom) {
        mainHandler.post(new MessageListRefresher(scrollToBottom));
    }

    /**
     * Posted to swipeRefresh, so the change runs on the UI thread whichever thread calls it.
     */
    public final void setRefreshing(final boolean refreshing) {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(refreshing);
            }
        });
    }

    /**
     * Shows the medium date of the entry's c() in the floating time label.
     */
    public final void setTimeText(y40 messageItem) {
        messageTimeView.setText(AppSettings.formatMediumDate(messageItem.c().getTime()));
    }

    /**
     * Shares by one of three routes: a local file through the FileProvider, a location as a maps
     * link, or the g text. An attachment with neither g nor h stops with a toast asking to
     * download first.
     */
    public final void shareMessage(y40 item) {
        v20 attachment = item.e;
        Intent sendIntent;
        if (attachment != null) {
            File attachmentFile = attachment.g;
            if (attachmentFile == null && attachment.h == null) {
                Toast.makeText(this, R.string.please_dowload_file_first, Toast.LENGTH_SHORT).show();
                return;
            }
            // g is preferred and h is the fallback.
            if (attachmentFile == null) {
                attachmentFile = attachment.h;
            }
            Uri attachmentFileUri = FileProvider.getUriForFile(this, getFileProviderAuthority(), attachmentFile);
            IntentBuilder intentBuilder = IntentBuilder.from(this);
            intentBuilder.setType(FileUtil.getMimeType(attachmentFile));
            intentBuilder.setStream(attachmentFileUri);
            intentBuilder.setChooserTitle(getString(R.string.share_file));
            sendIntent = intentBuilder.createChooserIntent();
        } else if (item.d() != null) {
            // The latitude goes first and the longitude second in the daddr pair. Both must parse as doubles, or
            // NumberFormatException is thrown.
            double longitude = Double.parseDouble(item.d().getLongitude());
            // Example: latitude "22.30" and longitude "114.20" parse and print as
            // daddr=22.3,114.2.
            String uri = "http://maps.google.com/maps?daddr=" + Double.parseDouble(item.d().getLatitude()) + "," + longitude;
            IntentBuilder intentBuilder = IntentBuilder.from(this);
            intentBuilder.setType("text/plain");
            intentBuilder.setText(uri);
            intentBuilder.setChooserTitle(getString(R.string.share_location));
            sendIntent = intentBuilder.createChooserIntent();
        } else {
            IntentBuilder intentBuilder = IntentBuilder.from(this);
            intentBuilder.setType("text/plain");
            intentBuilder.setText(item.g);
            intentBuilder.setChooserTitle(getString(R.string.share_message));
            sendIntent = intentBuilder.createChooserIntent();
        }
        startActivity(sendIntent);
    }

    /**
     * Send a location message.
     *
     * @param locationExtension the location information
     */
    public final void sendLocation(LocationPacketExtension locationExtension) {
        final String to = otherId;
        if (TextUtils.isEmpty("Location")) return;

        Logger.debug(
                "Sending text ["
                        + "Location"
                        + "] to ["
                        + to
                        + "] isMuc is"
                        + isMuc
                        + " muc is "
                        + mucRoom
                        + " muc.muc is "
                        + (mucRoom == null ? null : mucRoom.d));

        String from = Messaging.getInstance().getSelfBareJID(this);
        String id = Messaging.getInstance().generateMessageId(this);
        // The reply id stays empty unless a reply is set.
        String replyMessageId = "";

        String jid;
        Message.Type type;
        if (!isMuc) {
            jid = DomainManager.buildServerAddress(this, to, serverName);
            type = Message.Type.chat;
        } else if (mucRoom != null && mucRoom.d != null) {
            jid = DomainManager.buildConferenceAddress(this, to, serverName);
            type = Message.Type.groupchat;
        } else {
            type = null;
            jid = "";
        }

        Message message = new Message(JidUtils.toJid(jid), type);
        message.setBody("Location");
        message.setPacketID(id);

        ReplyToPacketExtension replyExtension;
        // Unlike sendMessage, a reply extension is added whenever replyItem is set, even when its
        // b is empty.
        if (replyItem != null) {
            replyMessageId = replyItem.b;
            replyExtension = new ReplyToPacketExtension(replyMessageId);
            message.addExtension(replyExtension);
        } else {
            replyExtension = null;
        }

        message.addExtension(locationExtension);

        // Same routing as sendMessage: one-to-one sends a self copy carrying the location, reply
        // and RecipientExtension, and groups need a joined room.
        if (!isMuc) {
            Message selfCopy = new Message(JidUtils.toJid(from), Message.Type.chat);
            DeliveryReceiptRequest.addTo(message);
            selfCopy.setPacketID(id);
            selfCopy.setBody("Location");
            if (replyItem != null) {
                selfCopy.addExtension(replyExtension);
            }
            selfCopy.addExtension(locationExtension);
            selfCopy.addExtension(new RecipientExtension(jid));
            XmppConnectionUtils.getInstance(this).sendStanza(selfCopy, null);
            XmppConnectionUtils.getInstance(this).sendStanza(message, null);
        } else if (mucRoom != null && mucRoom.d != null) {
            message.setFrom(Messaging.getInstance().getSelfFullJID(this));
            if (AppSettings.isServerVersionAtLeast53(this)) {
                // add receipt request only if group chat delivery receipts are enabled
                DeliveryReceiptRequest.addTo(message);
            }
            XmppConnectionUtils.getInstance(this).sendStanza(message, mucRoom.d);
        }

        final y40 item =
                new y40(
                        id,
                        false,
                        to,
                        serverName,
                        new Date(System.currentTimeMillis()),
                        "Location",
                        true,
                        replyMessageId);
        item.l(locationExtension);
        // h is set only when the room is joined, not merely when isMuc is true.
        if (mucRoom != null && mucRoom.d != null) {
            item.h = Messaging.getInstance().getLocalUserId(this);
        }
        messages.add(item);
        messageStore.E0(item);
        refreshMessages();

        sendViewConversation(item);
        sendReadConversation(item);
        clearReply();
    }

    /**
     * Expects the latitude at index 0 and the longitude at index 1; a list with fewer than two
     * entries throws IndexOutOfBoundsException.
     */
    public final void sendLocationResult(ArrayList<String> locationResult) {
        String lat = locationResult.get(0);
        String lng = locationResult.get(1);
        sendLocation(new LocationPacketExtension(lat, lng, "0"));
    }

    /**
     * The tapped position in R.array.attachment_options goes to AttachmentOptionsListener, so the
     * array order must match its cases 0 to 4.
     */
    public void showAttachmentOptions() {
        new AlertDialog.Builder(this)
                .setItems(
                        getResources().getStringArray(R.array.attachment_options),
                        new AttachmentOptionsListener())
                .create()
                .show();
    }

    /**
     * Start or stop the audio wave animation of a visible voice message.
     */
    public final void setAudioWaveAnimating(String messageId, boolean animating) {
        if (messageList != null && messageAdapter != null) {
            // The position falls back to 0 when the id is not in the adapter's h0 map.
            int position = 0;
            if (messageAdapter.h0().containsKey(messageId)) {
                position = (Integer) messageAdapter.h0().get(messageId);
            }
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            // Rows off screen are skipped; getChildAt takes the offset from the first visible row,
            // so position 12 with first visible 10 is child 2.
            if (position >= first && position <= last) {
                View child = messageList.getChildAt(position - first);
                ImageView waveView = (ImageView) child.findViewById(R.id.ivAudioWave);
                int animationRes;
                int idleRes;
                if (messageStore.d0(messageId).a) {
                    animationRes = R.drawable.audio_wave_src;
                    idleRes = R.drawable.ic_audio_wave_three;
                } else {
                    animationRes = R.drawable.audio_wave_src;
                    idleRes = R.drawable.ic_audio_wave_three;
                }
                ImageView filePicture = (ImageView) child.findViewById(R.id.ivFilePicture);
                // A fresh animation drawable is set each time; stopping swaps in the still
                // three-wave image.
                waveView.setBackgroundDrawable(getResources().getDrawable(animationRes));
                AnimationDrawable background = (AnimationDrawable) waveView.getBackground();
                if (animating) {
                    background.start();
                } else {
                    background.stop();
                    waveView.setBackgroundDrawable(getResources().getDrawable(idleRes));
                }
            }
        }
    }

    /**
     * True when DomainManager knows any domains; decides whether the server subtitle may appear.
     */
    public final boolean isCrossSiteEnabled() {
        return DomainManager.hasDomains(this);
    }

    /**
     * Hands the id to the subclass's share-to activity in forward mode. A chat screen started with
     * the same FORWARD_MSG_ID extra forwards that message on its first refresh.
     */
    public final void openForwardActivity(String messageId) {
        Intent intent = new Intent(this, getShareToActivity());
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", true);
        intent.putExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID", messageId);
        startActivity(intent);
    }

    /**
     * Show the delivery status of a group chat message in {@code GroupStatusActivity}.
     *
     * @param messageItem the message item
     */
    public final void showGroupStatus(y40 messageItem) {
        if (!isMuc) return;
        if (TextUtils.isEmpty(otherId)) {
            Logger.error("message id is empty");
            return;
        }
        Logger.info("onShowStatus mRecipient:%s muc.roomId:%s", otherId, mucRoom.a);
        // mucRoom must be non-null here because the log line reads mucRoom.a.
        GroupStatusActivity.companion.start(this, GroupStatusActivity.class, serverName, otherId, messageItem.b);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(messageInput, emojicon);
    }

    /**
     * Show the popup window item options.
     */
    public final void showMessageMenu(View v, final y40 item) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnDismissListener(popupDismissListener);
        // Menu ids 93 to 99 map to the cases of the click listener below.
        int status = item.e();
        MessageState failed = MessageState.Failed;
        // Failed messages get no share, forward or reply entries.
        if (status != failed.getValue()) {
            popup.getMenu().add(0, 99, 0, getString(R.string.option_share));
            popup.getMenu().add(0, 98, 0, getString(R.string.option_forward));
            if (canReply) {
                popup.getMenu().add(0, 97, 0, getString(R.string.reply));
            }
        }
        // Copy is offered only for plain text, meaning entries with no e and no location.
        if (item.e == null && item.d() == null) {
            popup.getMenu().add(0, 96, 0, getString(R.string.option_copy));
        }
        popup.getMenu().add(0, 95, 0, getString(R.string.option_delete));

        // Only outgoing messages whose delivery failed can be resent
        if (!item.a && item.e() == failed.getValue() && isAllowedToSend(this)) {
            popup.getMenu().add(0, 94, 0, getString(R.string.option_resend));
        }
        // Group delivery status is offered for entries whose a is false, in groups, on a 5.3 or
        // later server.
        if (!item.a && isMuc && AppSettings.isServerVersionAtLeast53(this)) {
            popup.getMenu().add(0, 93, 0, getString(R.string.option_view_status_group));
        }

        popup.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 93:
                                showGroupStatus(item);
                                break;
                            // Resend sends a new copy by the route the failed entry used, then
                            // deletes the failed entry from the store and the list.
                            case 94:
                                v20 attachment = item.e;
                                if (attachment != null) {
                                    File file = attachment.g;
                                    // A file resend uses g with f as the image flag and k equal to
                                    // 1 as the voice flag, plus the current reply and the entry's
                                    // g as caption.
                                    sendFile(
                                            file,
                                            attachment.f,
                                            attachment.k == 1,
                                            replyItem != null && !replyItem.b.isEmpty() ? replyItem.b : "",
                                            item.g);
                                } else if (item.d() != null) {
                                    sendLocation(item.d());
                                } else {
                                    // Text goes back into the input and the mode's send listener
                                    // is clicked, so that mode's routing and checks apply.
                                    messageInput.setText(item.g);
                                    View sendButton = findViewById(R.id.flSend);
                                    if (isBroadcasting) {
                                        sendBroadcastClickListener.onClick(sendButton);
                                    } else if (isHotlineAgent) {
                                        sendHotlineClickListener.onClick(sendButton);
                                    } else if (isHotlineStudent) {
                                        sendStudentClickListener.onClick(sendButton);
                                    } else {
                                        sendTextClickListener.onClick(sendButton);
                                    }
                                }
                                if (l20.V(getApplicationContext()).x(item.b)) {
                                    messages.remove(item);
                                    refreshMessages();
                                    break;
                                }
                                Logger.debug("Resend: Error deleting message");
                                break;
                            case 95:
                                confirmDeleteMessage(item);
                                break;
                            case 96:
                                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(item.g);
                                break;
                            case 97:
                                showReplyPreview(item);
                                break;
                            case 98:
                                openForwardActivity(item.b);
                                break;
                            case 99:
                                shareMessage(item);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
        popup.show();
    }

    public final void setDefaultReplyVisible(boolean visible) {
        // This does nothing when default replies are off or were never set up.
        if (DeviceUtils.isDefaultReplyEnabled(this) && defaultReplyScroll != null) {
            defaultReplyScroll.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While messageAdapter.a0() is not -1, every touch also reaches the gesture detector,
        // whose single-tap handler compares the tap with the row at that position; the event is
        // then dispatched normally either way.
        if (messageAdapter != null && messageAdapter.a0() != -1) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Remove reply item and UI.
     */
    public final void clearReply() {
        replyItem = null;
        // The saved reply id is cleared too, so the next refresh does not bring the preview back.
        saveReplyDraft("");
        replyLayout.setVisibility(View.GONE);
    }

    public final void showScrollToBottom() {
        scrollToBottomButton.setVisibility(View.VISIBLE);
    }

    public final void hideScrollToBottom() {
        scrollToBottomButton.setVisibility(View.GONE);
    }

    public final void startRecording() {
        // Without the permission the recording UI is rolled back as on release and the permission
        // is requested; no recording starts on this press.
        if (PermissionUtils.hasPermission(this, 3)) {
            // Each clip is named from the current time in milliseconds inside the audio directory,
            // so clips started in different milliseconds never share a file.
            recordFilePath = ImageFileDirectory.audioDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + ".m4a";
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this order: audio source, output format, output file and
            // encoder, then prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setOutputFile(recordFilePath);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // A failed prepare or start shows a toast; the release path still calls stopRecording,
            // which tolerates a recorder that never started.
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (IOException e) {
                Toast.makeText(this, "An error has occured while recording. Please try again.", Toast.LENGTH_LONG).show();
            }
        } else {
            recordAudioLayout.setKeepScreenOn(false);
            recordTimerView.setVisibility(View.GONE);
            recordInstructionView.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.VISIBLE);
            messageInput.setVisibility(View.VISIBLE);
            recordFilePath = "";
            audioHandler.removeCallbacks(audioTimerTask);
            recordSeconds = 0;
            recordMinutes = 0;
            recordElapsedMillis = 0;
            recordStartMillis = 0L;
            recordTimerView.setText("");
            disableRecordButtonBriefly();
            messageInput.requestFocus();
            stateFragment.requestPermission(3, null);
        }
    }

    public void takePhoto() {
        // Photos come from the library's camera activity and return with request code 5.
        openCamera();
    }

    /**
     * Close the keyboard
     */
    public void hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Opens an intent to choose a file from the external storage
     */
    public void openFileChooser() {
        // The result comes back with request code 1234, where the chosen file is copied into the
        // app folders and sent.
        startActivityForResultChecked(Intent.createChooser(FileChooser.createIntent(), "Select a file"), 1234);
    }

    /**
     * Sets up the chip row only when default replies are enabled. Picking a chip sends its text
     * through sendMessage to this chat and clears the check; the edit chip opens the subclass's
     * editor only when one is named.
     */
    public final void initDefaultReplies() {
        if (!DeviceUtils.isDefaultReplyEnabled(this)) {
            return;
        }
        final ChipGroup chipGroup = (ChipGroup) findViewById(R.id.chip_group);
        defaultReplyScroll = (HorizontalScrollView) findViewById(R.id.hs_default_reply_layout);
        setDefaultReplyVisible(true);
        chipHelper = new ReplyChipGroup(this, chipGroup, new ReplyChipListener() {
            @Override
            public void onReplySelected(String reply) {
                sendMessage(reply, otherId);
                chipGroup.clearCheck();
            }

            @Override
            public void onEditReplies() {
                if (getEditReplyMessageActivity() != null) {
                    startActivity(new Intent(FrsipChatWindowActivity.this, getEditReplyMessageActivity()));
                }
                chipGroup.clearCheck();
            }
        });
    }

    public final void openImageChooser() {
        Intent intent = new Intent(this, NativePhotoPickerActivity.class);

        // The picker title is, in order of precedence, the broadcast label, the room's f, the
        // hotline's c, or the contact name.
        String receiver =
                isBroadcasting ?
                        getResources().getString(R.string.broadcast_message)
                        : isMuc && mucRoom != null ?
                        mucRoom.f
                        : (isHotlineStudent
                        ? hotlineInfo.c
                        : recipientName);

        // A theme or status bar colour of 0 from the subclass falls back to
        // R.color.action_bar_holo_dark_theme.
        int themeColor = getThemeColor() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColor();
        int statusBarColor = getStatusBarColor() == 0 ? R.color.action_bar_holo_dark_theme : getStatusBarColor();
        intent.putExtra("receiver", receiver);
        intent.putExtra("theme.color", themeColor);
        intent.putExtra("status.bar.color", statusBarColor);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderAuthority());

        // Request code 4 is handled together with 5 and 7 in onActivityResult.
        startActivityForResultChecked(intent, 4);
    }

    /**
     * Update the attachment and send availability from the feature state.
     */
    public final void updateAttachmentState() {
        featureState = (FrsipApplication) getApplication();
        // Runs in onCreate and again after each successful login, so the file-transfer and chat
        // flags can change while the screen is open.
        if (!featureState.isFileTransferEnabled()) {
            attachmentLayout.setVisibility(View.GONE);
        } else {
            attachmentLayout.setVisibility(View.VISIBLE);
        }
        if (featureState != null && !featureState.isChatEnabled()) {
            disableSending();
        } else {
            enableSending();
        }
    }

    /**
     * Open the preview of the images picked from the gallery.
     *
     * @param images the paths of the picked images
     */
    public final void openImagePreview(ArrayList<String> images) {
        Intent intent = new Intent(this, PreviewImageActivity.class);

        String receiver =
                isBroadcasting ?
                        getResources().getString(R.string.broadcast_message)
                        : isMuc && mucRoom != null ?
                        mucRoom.f
                        : (isHotlineStudent
                        ? hotlineInfo.c
                        : recipientName);

        int themeColor = getThemeColor() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColor();
        int statusBarColor = getStatusBarColor() == 0 ? R.color.action_bar_holo_dark_theme : getStatusBarColor();
        intent.putExtra("images", images);
        intent.putExtra("com.welsanor.imagechooser.activity.PreviewImageActivity.FROM_CHOOSER", true);
        intent.putExtra("receiver", receiver);
        intent.putExtra("theme.color", themeColor);
        intent.putExtra("status.bar.color", statusBarColor);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderAuthority());
        // Uses plain startActivityForResult with code 7, unlike the pickers, which go through
        // startActivityForResultChecked.
        startActivityForResult(intent, 7);
    }

    /**
     * Whether the user may send messages here: always outside public groups, and in a public group
     * only when it is one of the user's own groups.
     */
    public final boolean isAllowedToSend(Context context) {
        Intent intent = getIntent();
        boolean allowed = false;
        boolean isPublicGroup = intent.getBooleanExtra("isPublicGroup", false);
        // Example: a chat with no isPublicGroup extra and a room whose j is not PUBLIC is allowed
        // at once; a public group is allowed only when x40.f lists a room whose a equals otherId.
        if (!isPublicGroup && (mucRoom == null || mucRoom.j != GroupType.PUBLIC.ordinal())) {
            allowed = true;
        }
        if (x40.f(context).size() > 0) {
            for (t40 room : x40.f(context)) {
                if (room.a.equals(otherId)) {
                    return true;
                }
            }
        }
        return allowed;
    }

    public void openCamera() {
        // Same title and colour extras as openImageChooser; the result returns with code 5.
        Intent intent = new Intent(this, CameraActivity.class);

        String receiver =
                isBroadcasting ?
                        getResources().getString(R.string.broadcast_message)
                        : isMuc && mucRoom != null ?
                        mucRoom.f
                        : (isHotlineStudent
                        ? hotlineInfo.c
                        : recipientName);

        int themeColor = getThemeColor() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColor();
        int statusBarColor = getStatusBarColor() == 0 ? R.color.action_bar_holo_dark_theme : getStatusBarColor();
        intent.putExtra("receiver", receiver);
        intent.putExtra("theme.color", themeColor);
        intent.putExtra("status.bar.color", statusBarColor);
        intent.putExtra("com.welsanor.imagechooser.activity.ImageChooserActivity.FILE_PROVIDER_PACKAGE", getFileProviderAuthority());

        startActivityForResultChecked(intent, 5);
    }

    /**
     * Open an intent to capture video
     */
    public final void openVideoCapture() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_VIDEO_QUALITY 0 asks the camera app for low quality, which gives smaller files.
        takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        // Nothing happens when no app can capture video.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResultChecked(takeVideoIntent, 2);
        }
    }

    /**
     * Implements the p10.f callback by returning the application's contact name for the JID.
     */
    @Override
    public String m0(String jid) {
        return ((RootApplication) getApplication()).getContactName(jid);
    }

    /**
     * The timer starts counting at its first tick, 200 ms after the press, and ticks every 200 ms;
     * a hold of about 800 ms reaches elapsed 600 and passes, while a 750 ms hold ends at elapsed
     * 400 and counts as too short.
     */
    public final boolean isRecordingLongEnough() {
        return recordElapsedMillis > 500L;
    }

    /**
     * Launch {@code ShareLocationActivity} either to show the given location or to pick one to share.
     *
     * @param latitude  the latitude to show
     * @param longitude the longitude to show
     * @param isLatLng  true to show the given location, false to pick a location to share
     */
    public final void shareLocation(String latitude, String longitude, boolean isLatLng) {
        Intent intent = new Intent(this, ShareLocationActivity.class);
        if (isLatLng) {
            intent.putExtra("is_lat_lng", true);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            startActivity(intent);
        } else {
            intent.putExtra("is_lat_lng", false);
            // The picked location returns with code 2018 and is sent by sendLocationResult.
            startActivityForResult(intent, 2018);
        }
    }

    /**
     * stop() throws when the recorder never started or recorded nothing; that is swallowed and
     * release still runs, and the field is cleared so the next recording gets a new recorder.
     */
    public final void stopRecording() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Throwable ignored) {
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * A MIME type starting with image/ counts, as does a path containing .png or .jpg; photo.jpeg
     * contains neither substring, so it depends on the MIME check.
     */
    public final boolean isImageFile(File file) {
        return FileUtil.getMimeType(file) != null && FileUtil.getMimeType(file).startsWith("image/")
                || file.toString().contains(".png") || file.toString().contains(".jpg");
    }

    /**
     * Dispatches on request codes set by this screen: 2 and 1234 single files, 101 group details,
     * 2018 location, 6 gallery picks, and 4, 5 and 7 image flows. pendingUri is cleared after any
     * result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
            case 1234:
                if (resultCode == Activity.RESULT_OK) {
                    String path =
                            ImageFileDirectory.getPath(
                                    this,
                                    data != null && data.getData() != null ? data.getData() : pendingUri);
                    // Both codes pass true, so the file is copied into the app folders before
                    // sending.
                    sendFileFromPath(
                            path,
                            requestCode == 1234 || requestCode == 2,
                            "");
                }
                break;
            case 101:
                // The group detail page returns 133123 to close this chat as well.
                if (resultCode == 133123) {
                    finish();
                }
                break;
            case 2018:
                if (resultCode == Activity.RESULT_OK) {
                    // The location picker returns latitude and longitude as a string list under
                    // share_location_result.
                    sendLocationResult(data.getStringArrayListExtra("share_location_result"));
                }
                break;
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    // build a list of file paths from data
                    ArrayList<String> paths = new ArrayList<>();
                    // Multi-select results arrive as ClipData and a single pick as getData; both
                    // become paths for the preview, which returns with code 7.
                    if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        for (int i = 0; i < count; i++) {
                            paths.add(ImageFileDirectory.getPath(this, data.getClipData().getItemAt(i).getUri()));
                        }
                    } else if (data.getData() != null) {
                        paths.add(ImageFileDirectory.getPath(this, data.getData()));
                    }
                    openImagePreview(paths);
                }
                break;
            case 4:
            case 5:
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<String> images = data.getStringArrayListExtra("images");
                    ArrayList<String> captions = data.getStringArrayListExtra("captions");

                    // Missing lists become empty, so a result without images sends nothing.
                    if (images == null) images = new ArrayList<>();
                    if (captions == null) captions = new ArrayList<>();

                    File imageDir = ImageFileDirectory.imageDirectory();
                    ArrayList<File> imageFiles = new ArrayList<>();

                    for (String imagePath : images) {
                        File file = new File(imagePath);

                        // pick a free name in the image directory
                        File destinationFile = new File(imageDir, file.getName());
                        // Name clash example: if IMG.jpg exists, IMG_01.jpg and then IMG_02.jpg
                        // are tried until a name is free. Only the part before the first dot and
                        // after the last dot are kept, so a.b.jpg becomes a_01.jpg.
                        int count = 0;
                        while (destinationFile.exists()) {
                            String[] split = file.getName().split("\\.");
                            String newFileName = split[0] + "_" + padTwoDigits(++count) + "." + split[split.length - 1];
                            destinationFile = new File(imageDir, newFileName);
                        }

                        ImageFileDirectory.copyFile(file, destinationFile);
                        // The copy is added to the media store before it is sent.
                        ImageFileDirectory.scanFile(this, destinationFile);
                        imageFiles.add(destinationFile);
                    }

                    if (imageFiles.size() > 0) {
                        sendFiles(imageFiles, true, false, captions);
                    }
                }
                // Singleton is notified after any result for codes 4, 5 and 7, including cancelled
                // ones.
                Singleton.getInstance().onPreviewResult(this);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
        pendingUri = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Views, intent extras, messageStore and mucRoom are set up before the list, listeners and
     * receivers that read them. Messages are not loaded here; onResume loads them each time the
     * screen comes back.
     */
    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission fragment is added first because the permission request posted near the
        // end of onCreate uses it.
        initStateFragment();
        canReply = !DeviceUtils.isCompactMode();
        mainHandler = new Handler();

        setContentView(R.layout.chat_window);
        LinearLayout progress = (LinearLayout) findViewById(R.id.progressLayout);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.srlMessages);
        // A theme colour of 0 falls back to black for the refresh spinner.
        int refreshColor = getThemeColor() == 0 ? android.R.color.black : getThemeColor();
        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(this, refreshColor),
                ContextCompat.getColor(this, refreshColor),
                ContextCompat.getColor(this, refreshColor));
        headingView = (TextView) findViewById(R.id.windowHeading);
        View ibBack = findViewById(R.id.ibBack);
        recordAudioLayout = (FrameLayout) findViewById(R.id.flRecordAudio);
        recordTimerView = (TextView) findViewById(R.id.tvAudioTimer);
        recordInstructionView = (TextView) findViewById(R.id.tvAudioRecordingInstruction);

        // initialize the audio timer
        recordSeconds = 0;
        recordMinutes = 0;
        recordElapsedMillis = 0;
        recordStartMillis = 0L;
        audioHandler = new Handler();

        // Ticks every 200 ms while recording. Example: 125000 ms elapsed gives 2 minutes and 5
        // seconds, shown as 02:05.
        audioTimerTask =
                new Runnable() {
                    @Override
                    public void run() {
                        if (recordStartMillis == 0L) {
                            recordStartMillis = System.currentTimeMillis();
                        }
                        recordElapsedMillis = System.currentTimeMillis() - recordStartMillis;

                        recordMinutes = (int) Math.floor(recordElapsedMillis / 60000L);
                        recordSeconds = (int) Math.floor(recordElapsedMillis % 60000L / 1000L);
                        recordTimerView.setText(
                                padTwoDigits(recordMinutes)
                                        + ":"
                                        + padTwoDigits(recordSeconds));
                        audioHandler.postDelayed(this, 200L);
                    }
                };

        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        int headerColor = getHeaderColor() == 0 ? R.color.action_bar_holo_dark_theme : getHeaderColor();
        headerLayout.setBackgroundResource(headerColor);
        ibBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        finish();
                    }
                });

        // Missing serverName and msg_id extras become empty strings, so later equals calls on them
        // need no null check.
        Intent intent = getIntent();
        messages = new ArrayList<>();
        otherId = intent.getStringExtra("other_id");
        serverName = intent.getStringExtra("serverName");
        if (serverName == null) serverName = "";
        forwardMsgIdExtra = intent.getStringExtra("msg_id");
        if (forwardMsgIdExtra == null) forwardMsgIdExtra = "";
        isMuc = intent.getBooleanExtra("isMUC", false);
        isHotlineAgent = intent.getBooleanExtra("isHotlineAgent", false);
        isHotlineStudent = intent.getBooleanExtra("isHotlineStudent", false);
        isBroadcasting = intent.getBooleanExtra("isBroadcasting", false);
        String[] array = intent.getStringArrayExtra("broadcastGroups");
        if (array != null) {
            broadcastGroups = new ArrayList<>();
            for (int i = 0; i < array.length; i++) {
                broadcastGroups.add(array[i]);
            }
        }
        hotlineId = intent.getStringExtra("hotlineID");
        caseId = intent.getStringExtra("caseId");
        intent.getIntExtra("hotlineFlag", -1);

        // Both hotline roles load hotlineInfo for the hotline id; other screens leave it null.
        if (isHotlineStudent) {
            hotlineInfo = g20.x().w(hotlineId);
        } else if (isHotlineAgent) {
            hotlineInfo = g20.x().w(hotlineId);
        }

        AVLoadingIndicatorView aviActionProfile =
                (AVLoadingIndicatorView) findViewById(R.id.aviActionCall);
        callButton = (ImageButton) findViewById(R.id.ibActionCall);
        videoCallButton = (ImageButton) findViewById(R.id.ibActionVideoCall);
        // no video call for group chats
        videoCallButton.setVisibility(!DeviceUtils.isCompactMode() && !isMuc ? View.VISIBLE : View.GONE);

        callButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallClicked(v, false);
                    }
                });
        videoCallButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCallClicked(v, true);
                    }
                });

        infoLayout = (FrameLayout) findViewById(R.id.flInfo);
        // Hotline screens get no info click; the others close, open group details or open contact
        // details by mode.
        if (!isHotlineAgent && !isHotlineStudent) {
            if (isBroadcasting) {
                infoLayout.setOnClickListener(backClickListener);
            } else if (isMuc) {
                infoLayout.setOnClickListener(groupInfoClickListener);
            } else {
                infoLayout.setOnClickListener(contactInfoClickListener);
            }
        }

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The connection may still be null here; connectionReceiver sets it again once a
        // connection is made.
        setConnection(XmppConnectionUtils.getInstance(this).getConnection());

        emoticonButton = findViewById(R.id.flEmoticon);
        // Of the two inputs in the layout, the emoji-capable sendText is used and the plain one
        // hidden.
        final EditText et = (EditText) findViewById(R.id.sendText);
        final EditText plainText = (EditText) findViewById(R.id.sendTextPlain);
        emoticonButton.setVisibility(View.VISIBLE);
        et.setVisibility(View.VISIBLE);
        plainText.setVisibility(View.GONE);

        messageInput = et;
        et.addTextChangedListener(inputTextWatcher);
        messageInput.setOnTouchListener(editTouchListener);

        messageStore = l20.V(this);
        if (isMuc) {
            mucRoom = t40.z(this, otherId, serverName);
        }

        // The info button is hidden only when DomainManager.isLocalServer rejects the server and no room was
        // found.
        infoLayout.setVisibility(
                !DomainManager.isLocalServer(this, serverName) && mucRoom == null ? View.GONE : View.VISIBLE);

        messageList = (RecyclerView) findViewById(R.id.listMessages);
        layoutManager = new LinearLayoutManager(this);
        messageList.setLayoutManager(layoutManager);

        containerLayout = findViewById(R.id.containerLayout);

        emoticonButton.setOnClickListener(emoticonClickListener);

        sendButtonLayout = (FrameLayout) findViewById(R.id.flSend);
        // One send handler per mode, with the same precedence as resend in showMessageMenu:
        // broadcast, agent, student, then plain.
        if (isBroadcasting) {
            sendButtonLayout.setOnClickListener(sendBroadcastClickListener);
        } else if (isHotlineAgent) {
            sendButtonLayout.setOnClickListener(sendHotlineClickListener);
        } else if (isHotlineStudent) {
            sendButtonLayout.setOnClickListener(sendStudentClickListener);
        } else {
            sendButtonLayout.setOnClickListener(sendTextClickListener);
        }
        // The send button starts hidden; the text watcher swaps it with the record button once
        // text appears.
        sendButtonLayout.setVisibility(View.GONE);

        // by default, the recorder icon would be shown
        recordAudioLayout.setVisibility(View.VISIBLE);
        recordAudioLayout.setOnTouchListener(recordTouchListener);

        attachmentLayout = (FrameLayout) findViewById(R.id.flAttachment);
        attachmentLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAttachmentOptions();
                    }
                });

        sendLayout = findViewById(R.id.sendLayout);
        messageTimeView = (TextView) findViewById(R.id.tvMessageTime);
        messageTimeView.setText(AppSettings.formatMediumDate(System.currentTimeMillis()));
        subtitleView = (TextView) findViewById(R.id.tvSubtitle);
        lastActivityView = (TextView) findViewById(R.id.tvLastActivity);

        // The subtitle names the server only for a non-empty, non-local server when cross-site
        // domains exist.
        if (isCrossSiteEnabled() && serverName != null && !DomainManager.isLocalServer(this, serverName)
                && !serverName.isEmpty()) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(getString(R.string.on_server, serverName));
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        if (shouldEnlargeMessageTime()) {
            messageTimeView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    messageTimeView.getTextSize() + getResources().getDimension(R.dimen.message_time_text_increase));
        }
        updateAttachmentState();

        // get rootView for keyboard visibility check
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        attachmentIcon = (ImageView) findViewById(R.id.ivAttachment);
        emoticonIcon = (ImageView) findViewById(R.id.ivEmoticon);
        sendIcon = (ImageView) findViewById(R.id.ivSend);
        recordIcon = (ImageView) findViewById(R.id.ivRecordAudio);
        messageList.setBackground(
                ContextCompat.getDrawable(this, getMessageListBackground() == 0
                        ? R.drawable.dark_press_effect_with_white_bg : getMessageListBackground()));
        replyLayout = (RelativeLayout) findViewById(R.id.rlReplyParent);
        editorLayout = (RelativeLayout) findViewById(R.id.rlEditor);
        replyBodyView = (EmojiconTextView) findViewById(R.id.tvReplyBody);
        replySenderView = (TextView) findViewById(R.id.tvReplySender);
        replyFileIconView = (ImageView) findViewById(R.id.ivReplyFileIcon);
        replyAttachmentLayout = (FrameLayout) findViewById(R.id.flReplyAttachment);
        replyFileLayout = (FrameLayout) findViewById(R.id.flReplyFile);
        replyThumbnailView = (ImageView) findViewById(R.id.ivReplyThumbnail);
        replyFileThumbnailView = (ImageView) findViewById(R.id.ivReplyFileThumbnail);
        replyAvatarView = (ImageView) findViewById(R.id.ivAvatarReply);
        removeReplyView = (ImageView) findViewById(R.id.ivRemoveReply);
        scrollToBottomButton = (FloatingActionButton) findViewById(R.id.fabScrollToBottom);

        AppSettings.tintDrawable(attachmentIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppSettings.tintDrawable(emoticonIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppSettings.tintDrawable(sendIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppSettings.tintDrawable(recordIcon.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppSettings.tintDrawable(removeReplyView.getDrawable(), ContextCompat.getColor(this, getThemeColor()));
        AppSettings.tintDrawable(scrollToBottomButton.getDrawable(), ContextCompat.getColor(this, getThemeColor()));

        scrollToBottomButton.setVisibility(View.GONE);
        // Treats the keyboard as shown when the root is taller than the content view by more than
        // R.integer.max_height_difference, then measures the keyboard and performs any pending
        // scroll.
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                int rootHeight = rootView.getRootView().getHeight();
                                int heightDiff = rootHeight - rootView.getHeight();
                                Rect r = new Rect();
                                rootView.getWindowVisibleDisplayFrame(r);
                                int heightDifference =
                                        getResources().getInteger(R.integer.max_height_difference);
                                if (heightDiff > heightDifference) { // the keyboard is probably showing
                                    keyboardVisible = true;
                                    // Keyboard height is the root height minus the visible frame,
                                    // minus e70.a and the status bar dimension, trusted only
                                    // between the threshold and three quarters of the root.
                                    // Example: root 2000 and frame 0 to 1100 give 900; with e70.a
                                    // 0 and a 60 px status bar the height is 840.
                                    int heightDifferenceWithKeyboard = rootHeight - (r.bottom - r.top);
                                    if (heightDifferenceWithKeyboard > heightDifference
                                            && heightDifferenceWithKeyboard < rootHeight * 3 / 4) {
                                        keyboardHeight = heightDifferenceWithKeyboard
                                                - e70.a(FrsipChatWindowActivity.this)
                                                - (int) getResources().getDimension(R.dimen.status_bar_height);
                                    }
                                    // The height is raised to R.dimen.emoji_keyboard_height when
                                    // smaller, so the emoji panel is at least that tall.
                                    int minKeyboardHeight =
                                            (int) getResources().getDimension(R.dimen.emoji_keyboard_height);

                                    keyboardHeight =
                                            keyboardHeight >= minKeyboardHeight
                                                    ? keyboardHeight : minKeyboardHeight;
                                    if (panelOpen) {
                                        containerLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        containerLayout.setVisibility(View.GONE);
                                    }
                                    // The pending scroll runs once and the flag is cleared; the
                                    // list must exist with an adapter for any scroll to happen.
                                    if (shouldScrollToBottom) {
                                        if (messageAdapter != null && messageList != null) {
                                            messageList.clearFocus();
                                            messageList.post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (messageAdapter.getItemCount() != 0) {
                                                                messageList.smoothScrollToPosition(
                                                                        messageAdapter.getItemCount() - 1);
                                                                messageList.requestFocusFromTouch();
                                                                messageList.scrollToPosition(
                                                                        messageAdapter.getItemCount() - 1);
                                                            }
                                                            // regain focus so that the key listener works
                                                            messageList.requestFocus();
                                                            messageList.clearFocus();
                                                            messageInput.requestFocus();
                                                        }
                                                    });
                                        }
                                        shouldScrollToBottom = false;
                                    }
                                } else {
                                    keyboardVisible = false;
                                }
                            }
                        });

        int rotateTo = getResources().getConfiguration().orientation;
        getWindow().getDecorView().getWidth();
        getWindow().getDecorView().getHeight();
        // Tablets are held in landscape by the sensor; phones follow the system setting.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        findViewById(R.id.emojicons);
        // A public group the user may not send to loses the whole messaging layout.
        if (intent.getBooleanExtra("isPublicGroup", false)
                || (mucRoom != null && mucRoom.j == GroupType.PUBLIC.ordinal())) {
            if (!isAllowedToSend(this)) {
                ((LinearLayout) findViewById(R.id.messagingLayout)).setVisibility(View.GONE);
            }
        }

        // The share and forward extras are read once and removed from the intent, so later
        // getIntent reads in this activity no longer see them.
        filesToShare = getIntent().getStringArrayListExtra("filesToBeShared");
        getIntent().removeExtra("filesToBeShared");

        forwardMsgId = getIntent().getStringExtra(
                "com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
        getIntent().removeExtra(
                "com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");

        // Receivers registered here stay until onDestroy, which unregisters all ten;
        // messageReceiver alone follows onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                leaveRoomReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));

        IntentFilter onlineStatusFilter = new IntentFilter();
        onlineStatusFilter.addAction(
                "com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_AVAILABLE");
        onlineStatusFilter.addAction(
                "com.welsanor.messaging.activities.FrsipChatWindowActivity.PRESENCE_UNAVAILABLE");

        LocalBroadcastManager.getInstance(this).registerReceiver(presenceReceiver, new IntentFilter(onlineStatusFilter));
        LocalBroadcastManager.getInstance(this).registerReceiver(deliveredReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.message.is.delivered"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receivedByRemoteReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.message.is.received.by.remote"));
        LocalBroadcastManager.getInstance(this).registerReceiver(readReceiver,
                new IntentFilter("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ"));
        LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver,
                new IntentFilter("com.welsanor.messages.msg.im.login.finished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver,
                new IntentFilter("com.welsanor.messaging.services.FrsipMessagingService.XMPP_CONNECTED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(attachmentUpdateReceiver, new IntentFilter("attachmentUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadFinishedReceiver, new IntentFilter("attachmentDownloadFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(groupNameReceiver,
                new IntentFilter("com.welsanor.messaging.extra.group.name.changed"));

        // Both scroll listeners are added; only olderScrollListener is later removed and re-added
        // by loadOlderMessages.
        messageList.addOnScrollListener(olderScrollListener);
        messageList.addOnScrollListener(visibleScrollListener);

        // The permission request with code 7 is posted so it runs after onCreate returns rather
        // than during it.
        new Handler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        stateFragment.requestPermission(7, null);
                    }
                });

        setInitialGroupName();
        setupCallButton(callButton);

        // dismiss the selection of a message when tapping outside it
        gestureDetector =
                new GestureDetectorCompat(
                        this,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapConfirmed(MotionEvent e) {
                                boolean result = super.onSingleTapConfirmed(e);
                                Logger.debug("onSingleTapConfirmed:%s", result);
                                if (messageAdapter == null) return result;
                                final int touchedPos = messageAdapter.a0();
                                if (touchedPos != -1) {
                                    // Raw screen coordinates are compared with the row's screen
                                    // rectangle; a tap outside the row at a0() calls W on the
                                    // adapter.
                                    final float x = e.getRawX();
                                    final float y = e.getRawY();
                                    RecyclerView.ViewHolder viewHolder =
                                            messageList.findViewHolderForAdapterPosition(touchedPos);
                                    if (viewHolder != null) {
                                        View view = viewHolder.itemView;
                                        view.getLocationOnScreen(locationOnScreen);
                                        final boolean isInView =
                                                x >= locationOnScreen[0]
                                                        && x <= locationOnScreen[0] + view.getWidth()
                                                        && y >= locationOnScreen[1]
                                                        && y <= locationOnScreen[1] + view.getHeight();
                                        Logger.info(
                                                "%s x:%f, y:%f, viewX:%d, viewY:%d isInside:%s",
                                                getClass().getSimpleName(),
                                                x,
                                                y,
                                                locationOnScreen[0],
                                                locationOnScreen[1],
                                                isInView);
                                        if (!isInView) {
                                            messageAdapter.W();
                                        }
                                    }
                                }
                                return result;
                            }
                        });

        // Runs last, so the chip row is set up after the send bar state is known.
        initDefaultReplies();
    }

    @Override
    public void onDestroy() {
        // Releases the player, hides the keyboard and unregisters the ten receivers registered in
        // onCreate.
        super.onDestroy();
        releaseMediaPlayer();
        hideKeyboard();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(attachmentUpdateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presenceReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(readReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deliveredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receivedByRemoteReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(groupNameReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        EmojiconsFragment.backspace(messageInput);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the emoji panel if it is open; only a back press with the panel closed
        // leaves the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (containerLayout.getVisibility() == View.VISIBLE) {
                containerLayout.setVisibility(View.GONE);
                panelOpen = false;
            } else {
                hideKeyboard();
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Clears the current chat id, stops listening for new messages and cancels the pending
        // last-activity query while the screen is hidden.
        releaseMediaPlayer();
        Messaging.getInstance().setCurrentChat("");
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        lastActivityHandler.removeCallbacks(lastActivityTask);
        getMessageAdapter().onPause();
    }

    public void onReplyMessageClicked(View view) {
        // Looks the entry up with indexOf on a y40 built from the id; if it is not in the loaded
        // list nothing scrolls.
        if (replyItem == null) return;
        final String messageId = replyItem.b;
        int pos = messages.indexOf(new y40(messageId));
        if (pos != -1) {
            messageList.scrollToPosition(pos);
        }
    }

    public void onReplyRemoveClicked(View view) {
        clearReply();
    }

    @Override
    public void onResume() {
        // Reloads the list from the store with a scroll to the bottom each time the screen
        // returns, then titles the header, registers messageReceiver and queries last activity
        // again.
        super.onResume();
        ((MessagingApplication) getApplication()).E();

        MessageNotifier.update(this, otherId, serverName);

        if (isMuc) {
            mucRoom = t40.z(this, otherId, serverName);
        }
        // The open chat is the first broadcast group or this chat's id on resume, and an empty
        // string on pause.
        if (isBroadcasting) {
            // Broadcast screens need at least one group here, since the first group id becomes the
            // current chat.
            Messaging.getInstance().setCurrentChat(broadcastGroups.get(0));
        } else {
            Messaging.getInstance().setCurrentChat(otherId);
        }

        showSendPanel();

        loadMessages(true);

        if (isBroadcasting) {
            headingView.setText(R.string.broadcast_message);
        } else if (!isMuc || mucRoom == null) {
            if (isHotlineStudent) {
                headingView.setText(hotlineInfo.c);
            } else {
                recipientName = ((RootApplication) getApplication()).getContactName(otherId);
                headingView.setText(recipientName);
                // For a remote server the locally known name is shown first and replaced when the
                // resolver answers.
                if (!DomainManager.isLocalServer(this, serverName) && DomainManager.hasDomains(this)) {
                    CrosssiteNameResolver.resolveName(
                            this,
                            otherId,
                            DomainManager.getServerDomain(this, serverName),
                            new CrosssiteNameResolver.Callback() {
                                @Override
                                public void onNameResolved(String name) {
                                    recipientName = name;
                                    headingView.setText(recipientName);
                                }
                            });
                }
            }
        }

        if (panelOpen) {
            messageInput.clearFocus();
            editorLayout.requestFocus();
        }

        // The same receiver is registered once per action; the single unregister call in onPause
        // removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.welsanor.messaging.broadcast.message.did.receive"));
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver,
                new IntentFilter("com.welsanor.messaging.chat.log.did.fetch"));
        queryLastActivity();
        p10 adapter = getMessageAdapter();
        if (adapter != null) {
            adapter.onResume();
        }
        refreshDefaultReplies();
    }

    public void onScrollToBottomClicked(View view) {
        // Jumps without animation to the last message index and hides the button until the next
        // scroll shows it.
        scrollToBottomButton.setVisibility(View.GONE);
        messageList.scrollToPosition(messages.size() - 1);
    }

    /**
     * Determines if a device is a tablet. It expects that R.bool.isTablet has been defined as true or
     * false.
     *
     * @return true if the device is a tablet.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Does nothing when default replies are off or initDefaultReplies skipped creating the chips.
     */
    public final void refreshDefaultReplies() {
        if (DeviceUtils.isDefaultReplyEnabled(this) && chipHelper != null) {
            chipHelper.refresh();
        }
    }

    /**
     * Example: rows 4 to 9 on screen give notifyItemRangeChanged(4, 6).
     */
    public void refreshVisibleRange() {
        if (messageAdapter != null && layoutManager != null && messageList != null) {
            int first = layoutManager.findFirstVisibleItemPosition();
            int last = layoutManager.findLastVisibleItemPosition();
            messageAdapter.notifyItemRangeChanged(first, last - first + 1);
        }
    }

    /**
     * Retrieve the latest messages from the database and refresh the list.
     *
     * @param scrollToBottom whether to scroll to the last message
     */
    public final void loadMessages(boolean scrollToBottom) {
        int startCount = messages.size();
        // Agents query e0 with 3 and the case id, students e0 with 1 and the hotline id, and every
        // other mode g0 with the chat id and server.
        if (isHotlineAgent) {
            messages = messageStore.e0(3, caseId, serverName);
        } else if (isHotlineStudent) {
            messages = messageStore.e0(1, hotlineId, serverName);
        } else {
            messages = messageStore.g0(otherId, serverName);
        }
        mediaMessages = new ArrayList<>();

        // Entries whose j is false are marked and saved with M0, and entries with e are collected
        // into mediaMessages.
        for (int i = 0; messages != null && !messages.isEmpty() && i < messages.size(); i++) {
            y40 item = messages.get(i);
            if (!item.j) {
                item.j = true;
                messageStore.M0(item.b, true);
            }
            if (item != null && item.e != null) {
                mediaMessages.add(item);
            }
        }

        // Opening the chat resets its unread count and tells other screens to update the missed
        // chat count.
        Messaging.getInstance().resetUnreadCount(this, otherId, serverName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(MessagingBaseActivity.UPDATE_MISSED_CHAT_COUNT_ACTION));

        // The adapter gets the new list object through C0, because messages was replaced rather
        // than changed.
        if (messageAdapter != null) messageAdapter.C0(messages);

        mainHandler.post(new MessageListRefresher(scrollToBottom));
        setRefreshing(false);
        // With at most one stored entry, older history is fetched at once and the list jumps to
        // the last loaded row.
        if (messages == null || messages.size() <= 1) {
            loadOlderMessages(true);
        }

        // The last entry drives the view and read notices for the whole chat.
        if (messages != null && messages.size() > 0) {
            sendViewConversation(messages.get(messages.size() - 1));
            sendReadConversation(messages.get(messages.size() - 1));
        }

        if (!scrollToBottom && startCount < messages.size()) {
            messages.size();
        }
    }

    /**
     * Send the file at the given path, copying it into the app's folders first if asked.
     */
    public final void sendFileFromPath(String path, boolean copyFile, String caption) {
        // A null path, or one that names no readable file, is dropped without any message.
        if (path != null && ImageFileDirectory.isValidPath(path)) {
            File file = new File(path);
            int maxSizeMb = 20;
            // The default of 20 MB is replaced by the server's limit only when the server sets one.
            if (Messaging.getInstance().getConfiguration() != null && Messaging.getInstance().isCustomFileSizeEnabled(this)) {
                maxSizeMb = Messaging.getInstance().getMaxUploadSize(this);
            }
            // Sizes are rounded down to whole megabytes: with the 20 MB limit, a 20.9 MB file
            // counts as 20 and passes, while 21 MB is refused.
            if (file.length() / 1024L / 1024L > maxSizeMb) {
                Toast.makeText(this, String.format(getString(R.string.file_too_large), Integer.valueOf(maxSizeMb)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Names ending in .com, .exe, .bat or .cmd are refused with a toast; the endsWith test
            // is case-sensitive.
            if (!file.getName().endsWith(".com") && !file.getName().endsWith(".exe") && !file.getName().endsWith(".bat")
                    && !file.getName().endsWith(".cmd")) {
                if (copyFile) {
                    File targetDir;
                    // The file's MIME type picks the target folder: video, image or audio, and the
                    // general folder for anything else or an unknown type.
                    if (FileUtil.getMimeType(file) != null && FileUtil.getMimeType(file).contains("video/")) {
                        targetDir = ImageFileDirectory.videoDirectory();
                    } else if (FileUtil.getMimeType(file) != null && FileUtil.getMimeType(file).contains("image/")) {
                        targetDir = ImageFileDirectory.imageDirectory();
                    } else if (FileUtil.getMimeType(file) != null && FileUtil.getMimeType(file).contains("audio/")) {
                        targetDir = ImageFileDirectory.audioDirectory();
                    } else {
                        targetDir = ImageFileDirectory.outgoingDirectory();
                    }
                    File destinationFile = new File(targetDir, file.getName());
                    int count = 0;
                    // Same clash rule as for images: name_01, name_02 and so on until a free name
                    // is found.
                    while (destinationFile.exists()) {
                        String[] split = file.getName().split("\\.");
                        String newFileName = split[0] + "_" + padTwoDigits(++count) + "." + split[split.length - 1];
                        destinationFile = new File(targetDir, newFileName);
                    }
                    ImageFileDirectory.copyFile(file, destinationFile);
                    file = destinationFile;
                }
                boolean isVoice;
                // Path words decide the kind. Files whose path contains Images or Videos are
                // scanned into the media store and never count as voice. Any other file counts as voice only when
                // its path contains Voice Clip.
                if (!file.getAbsolutePath().contains("Images") && !file.getAbsolutePath().contains("Videos")) {
                    isVoice = file.getAbsolutePath().contains("Voice Clip");
                } else {
                    ImageFileDirectory.scanFile(this, file);
                    isVoice = false;
                }
                // The image flag is decided on the copied file, after the folder choice above.
                boolean isImage = isImageFile(file);
                sendFile(file, isImage, isVoice,
                        replyItem != null && !replyItem.b.isEmpty() ? replyItem.b : "", caption);
            } else {
                Toast.makeText(this, "Unsupported file type", Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void fetchOlderMessages(final String beforeMessageId, final OlderMessagesCallback callback) {
        // Pages hold 20 messages, fetched from the server's archive into the store. The stored
        // messages before the anchor are then handed over. A conversation whose archive has no
        // more is not asked again.
        ChatMessageManager.ChatMessageFetchCallback fetched = new ChatMessageManager.ChatMessageFetchCallback() {
            @Override
            public void onComplete(boolean isFinish) {
                if (isFinish) {
                    HistoryAccess.markExhausted(FrsipChatWindowActivity.this,
                            Messaging.getInstance().getLocalUserId(FrsipChatWindowActivity.this), otherId);
                }
                // The stored list is read again and cut at the anchor: with 30 stored entries and
                // the anchor at index 20, entries 0 to 19 are handed over. If the anchor is not
                // found the whole list is handed over, and hasMore is the opposite of isFinish.
                ArrayList<y40> stored = messageStore.g0(otherId, serverName);
                int anchor = stored.indexOf(new y40(beforeMessageId));
                callback.onLoaded(anchor >= 0 ? new ArrayList<>(stored.subList(0, anchor)) : stored, !isFinish);
            }
        };
        if (!isMuc) {
            ChatMessageManager.getInstance(this).loadMessages(otherId, beforeMessageId, 20, serverName, fetched);
        } else {
            ChatMessageManager.getInstance(this).loadGroupMessages(
                    MessageRepository.getInstance(this).getGroup(otherId, serverName), beforeMessageId, 20, fetched);
        }
    }

    /**
     * Start an activity for a result once the permission it needs is granted
     * ({@link PermissionResultCallback}).
     *
     * @param intent      intent
     * @param requestCode request code
     */
    public final void startActivityForResultChecked(final Intent intent, final int requestCode) {
        new PermissionResultCallback(this, requestCode, intent).onResult();
    }

    /**
     * Update the delivery status of a message if the new status is further along.
     */
    public final void updateMessageStatus(Context context, String messageId, y40 item, MessageState status) {
        // A null entry is ignored.
        if (item == null) return;
        final int currentStatus = item.e();
        Logger.debug("messageStatusChanged messageId:%s messageItem:%s status:%s currentStatus:%s",
                messageId, item.g, status, currentStatus);
        // Only a strictly higher value is applied; an equal or lower one is logged as an error and
        // ignored, so a late broadcast cannot lower the state.
        if (status.getValue() <= currentStatus) {
            Logger.error("messageStatusChanged new status:%d, current:%d", status.getValue(), currentStatus);
        } else {
            item.m(status.getValue());
            postMessagesRefresh(false);
        }
    }

    /**
     * A location with isLive, latitude and longitude opens the map view; a voice file toggles
     * playback; another local file opens in a viewer; a missing file opens h if present, warns
     * while i is set, or starts a download.
     */
    public void onMessageClicked(int position) {
        y40 item = messages.get(position);
        if (item != null) {
            if (item.d() != null && item.d().isLive() != null && item.d().getLatitude() != null && item.d().getLongitude() != null) {
                shareLocation(item.d().getLatitude(), item.d().getLongitude(), true);
                return;
            }
            v20 attachment = item.e;
            if (attachment != null) {
                File file = attachment.g;
                if (file != null && file.exists()) {
                    if (item.h()) {
                        // A tap on the clip now playing stops it; a tap on any other voice entry
                        // starts it and stops the previous one.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && item.l) {
                            mediaPlayer.stop();
                            releaseMediaPlayer();
                            item.l = false;
                            setAudioWaveAnimating(item.b, false);
                            playingIndex = -1;
                        } else {
                            playAudio(item, position);
                        }
                    } else {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The MIME type stored on the attachment is tried first. If no app
                            // accepts it, the type from the file name is tried, and after that a toast is
                            // shown.
                            intent.setDataAndType(
                                    FileProvider.getUriForFile(this, getFileProviderAuthority(), item.e.g), item.e.e);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Throwable e) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        FileProvider.getUriForFile(this, getFileProviderAuthority(), item.e.g),
                                        FileUtil.getMimeType(item.e.g));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                startActivity(intent);
                            } catch (Throwable e2) {
                                Toast.makeText(this, getString(R.string.no_compatible_viewer), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    File thumbnail = item.e.h;
                    if (thumbnail != null && thumbnail.exists()) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(
                                    FileProvider.getUriForFile(this, getFileProviderAuthority(), item.e.h), item.e.e);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Throwable e) {
                            Toast.makeText(this, getString(R.string.no_compatible_viewer), Toast.LENGTH_LONG).show();
                        }
                    } else if (item.e.i) {
                        Toast.makeText(this, "The file is not finished uploading/downloading yet", Toast.LENGTH_LONG).show();
                    } else {
                        // Only a stored message can be downloaded.
                        if (item.details != null) {
                            startDownload(new AttachmentDownloadTask(item.details));
                        }
                    }
                }
            }
        }
    }

    /**
     * Entries with k set, or whose attachment transfer is in progress, get no menu and the long
     * press is not consumed.
     */
    public boolean onMessageLongClicked(View view, int position, View itemView) {
        y40 item = messages.get(position);
        v20 attachment = item.e;
        boolean isTransferring = attachment != null && attachment.i;
        if (item.k == null && !isTransferring) {
            if (AppSettings.isServerVersionAtLeast53(this)) {
                // On a 5.3 or later server, a long press toggles the row's selection before the menu
                // opens.
                if (messageAdapter.a0() == position) {
                    messageAdapter.W();
                } else {
                    messageAdapter.J0(position);
                }
            }
            showMessageMenu(view, item);
            return true;
        }
        return false;
    }

    public void onAttachmentUpdated(String attachmentId) {
        if (messageAdapter != null) {
            // An id missing from h0 redraws row 0.
            final int pos =
                    getMessageAdapter().h0().containsKey(attachmentId)
                            ? ((Integer) getMessageAdapter().h0().get(attachmentId)).intValue()
                            : 0;
            getMessageAdapter().notifyItemChanged(pos);
        }
    }

    /**
     * Drawable id for the list background; 0 selects R.drawable.dark_press_effect_with_white_bg.
     */
    public abstract int getMessageListBackground();

    /**
     * May return null, in which case the edit chip only clears its check.
     */
    public abstract Class<? extends FrsipEditReplyMessageActivity> getEditReplyMessageActivity();

    /**
     * Authority for FileProvider.getUriForFile, used for sharing, opening files and the image
     * picker extras.
     */
    public abstract String getFileProviderAuthority();

    /**
     * Default recycler view adapter for messages.
     *
     * @param context             the particular context.
     * @param messages            a list of message item.
     * @param chatId              the group id in group chats, otherwise null
     * @param delegate            the adapter delegate
     * @param imageLoader         the image loader
     * @param messageListListener the listener for clicks on messages
     * @return the default message recycler view adapter
     */
    public abstract p10 createMessageAdapter(
            Context context,
            List<y40> messages,
            String chatId,
            p10.f delegate,
            f40 imageLoader,
            p10.h messageListListener);

    /**
     * Opened from the info area of group screens with request code 101.
     */
    public abstract Class<? extends FrsipGroupDetailPageActivity> getGroupDetailActivity();

    /**
     * Background resource for the header; 0 selects R.color.action_bar_holo_dark_theme.
     */
    public abstract int getHeaderColor();

    /**
     * Opened from the info area of one-to-one screens with the other party's id as extra.
     */
    public abstract Class<? extends Activity> getContactDetailActivity();

    /**
     * Receives the forward flag and message id from openForwardActivity.
     */
    public abstract Class<? extends FrsipShareToActivity> getShareToActivity();

    /**
     * Passed to the image and camera activities; 0 selects R.color.action_bar_holo_dark_theme
     * there.
     */
    public abstract int getStatusBarColor();

    /**
     * Colour resource id used for the spinner, icon tints and picker extras; the spinner and the
     * pickers replace 0 with a default.
     */
    public abstract int getThemeColor();

    /**
     * @return true if read-conversation packets should be sent.
     */
    public abstract boolean isReadFeatureAvailable();

    /**
     * When true, onCreate enlarges the time label by R.dimen.message_time_text_increase.
     */
    public abstract boolean shouldEnlargeMessageTime();

    /**
     * Called once in onCreate with the voice call button, after its click handler is set.
     */
    public abstract void setupCallButton(View callButton);

    /**
     * Receives the tapped button and whether it was the video call button.
     */
    public abstract void onCallClicked(View view, boolean isVideoCall);

    /**
     * Queries the last activity of a contact and shows it.
     */
    public class LastActivityUpdater implements Runnable {
        public String jid = "";
        public TextView statusView;
        public Context context;

        /**
         * jid must be the full server address of the contact, as queryLastActivity builds it.
         */
        public LastActivityUpdater(Context context, TextView statusView, String jid) {
            this.jid = jid;
            this.statusView = statusView;
            this.context = context;
        }

        /**
         * An idleMillis of 0 means online. A time within today is shown as a time, an earlier one
         * as a date and time. Example: at 14:00, 3 h idle falls on today, while 20 h idle falls on the
         * previous day.
         */
        public final String formatLastActivity(long idleMillis) {
            Logger.debug("Last activity time = %s", TimeUnit.MILLISECONDS.toSeconds(idleMillis));
            Calendar dayStart = Calendar.getInstance();
            dayStart.set(Calendar.HOUR_OF_DAY, 0);
            dayStart.set(Calendar.MINUTE, 0);
            dayStart.set(Calendar.SECOND, 0);
            long timeToday = System.currentTimeMillis() - dayStart.getTimeInMillis();
            long absoluteTime = System.currentTimeMillis() - idleMillis;
            Calendar.getInstance().setTimeInMillis(absoluteTime);
            if (idleMillis == 0L) {
                return context.getString(R.string.online);
            }
            if (idleMillis < timeToday) {
                return context.getString(R.string.last_seen_at, AppSettings.formatTimeMedium(absoluteTime));
            }
            return context.getString(R.string.last_seen_at, AppSettings.formatDateTimeMedium(absoluteTime));
        }

        @Override
        public void run() {
            final XMPPConnection connection = XmppConnectionUtils.getInstance(context).getConnection();
            if (connection == null) {
                Logger.debug("XmppConnection is null. Cannot get LastActivity. Will try after 1 second.");
                lastActivityHandler.removeCallbacks(this);
                lastActivityHandler.postDelayed(this, 1000L);
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final LastActivity lastActivity = LastActivityManager.getInstanceFor(connection).getLastActivity(JidUtils.toJid(jid));
                            statusView.post(new Runnable() {
                                @Override
                                public void run() {
                                    statusView.setVisibility(View.VISIBLE);
                                    // The server reports idle time in seconds, converted to
                                    // milliseconds for formatLastActivity.
                                    statusView.setText(formatLastActivity(TimeUnit.SECONDS.toMillis(lastActivity.getIdleTime())));
                                }
                            });
                        } catch (SmackException.NoResponseException e) {
                            // A failed query is printed and leaves the view as it was.
                            e.printStackTrace();
                        } catch (XMPPException.XMPPErrorException e) {
                            e.printStackTrace();
                        } catch (SmackException.NotConnectedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Maps positions of R.array.attachment_options: 0 file chooser, 1 gallery, 2 camera photo, 3
     * video capture, 4 location picker.
     */
    public class AttachmentOptionsListener implements DialogInterface.OnClickListener {
        @Override
        @SuppressLint("NewApi")
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    openFileChooser();
                    break;
                case 1:
                    openImageChooser();
                    break;
                case 2:
                    takePhoto();
                    break;
                case 3:
                    openVideoCapture();
                    break;
                case 4:
                    shareLocation(null, null, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes the message list, creating its adapter on first use.
     */
    public class MessageListRefresher implements Runnable {
        public y40 messageItem;
        public boolean scrollToBottom;

        /**
         * Refreshing for one entry always scrolls to the bottom.
         */
        public MessageListRefresher(y40 messageItem) {
            this.messageItem = messageItem;
            this.scrollToBottom = true;
        }

        @Override
        public void run() {
            // Once the adapter exists, one entry is added with U, or the whole list redrawn.
            if (messageAdapter != null) {
                if (messageItem != null) {
                    messageAdapter.U(messageItem);
                } else {
                    messageAdapter.notifyDataSetChanged();
                }
            } else {
                // Before the adapter exists, a single entry is appended to messages so the new
                // adapter includes it.
                if (messageItem != null) messages.add(messageItem);
                messageAdapter =
                        createMessageAdapter(
                                FrsipChatWindowActivity.this,
                                messages,
                                isMuc ? otherId : null,
                                FrsipChatWindowActivity.this,
                                new f40(FrsipChatWindowActivity.this),
                                new p10.h() {
                                    @Override
                                    public void a(View v, int position, View itemView) {
                                        onMessageLongClicked(v, position, itemView);
                                    }

                                    @Override
                                    public void b(int position) {
                                        final String messageId = messages.get(position).f();
                                        int pos = messages.indexOf(new y40(messageId));
                                        if (pos != -1) {
                                            messageList.scrollToPosition(pos);
                                        }
                                    }

                                    @Override
                                    public void d(int position) {
                                        onMessageClicked(position);
                                    }
                                });
                // The new adapter is resumed and its selection cleared before it is attached to
                // the list.
                messageAdapter.onResume();
                messageAdapter.r0(new p10.g() {});
                messageAdapter.W();
                messageList.setAdapter(messageAdapter);
                messageList.setRecyclerListener(detachedViewRecycler);
                // The time label starts at the first entry's date.
                if (messages.size() != 0) setTimeText(messages.get(0));
            }
            // The reply setting is passed on every run, not only when the adapter is created.
            messageAdapter.z0(canReply);
            // scroll to the requested message or to the bottom
            if (!forwardMsgIdExtra.equals("") && forwardMsgIdExtra.length() > 0) {
                // A msg_id extra takes precedence over scrollToBottom and is used only once.
                int pos = messages.indexOf(new y40(forwardMsgIdExtra));
                if (pos != -1) {
                    messageList.scrollToPosition(pos);
                }
                forwardMsgIdExtra = "";
            } else if (scrollToBottom) {
                messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
            }

            // Group send availability is checked again after each refresh.
            showSendPanel();

            // Shared files and a forwarded message are cleared after use, so the refreshes their
            // sends post do not send them again.
            if (filesToShare != null && filesToShare.size() > 0) {
                for (String filePath : filesToShare) {
                    sendFileFromPath(filePath, true, "");
                }
                filesToShare.clear();
            }
            if (forwardMsgId != null) {
                forwardMessage(forwardMsgId);
                forwardMsgId = null;
            }
            final String savedDraft = Messaging.getDraft(FrsipChatWindowActivity.this, otherId, serverName);
            String replyMessageId = Messaging.getReplyDraft(FrsipChatWindowActivity.this, otherId, serverName);
            // The draft is written back only when it differs from the input, so the watcher and
            // cursor are not disturbed on every refresh.
            if (!savedDraft.isEmpty() && !messageInput.getText().toString().equals(savedDraft)) { // don't reapply text
                messageInput.setText(savedDraft);
            }
            // A saved reply id restores the preview unless that entry is already the one shown.
            if (!replyMessageId.isEmpty()) { // reapply reply
                y40 item = l20.V(FrsipChatWindowActivity.this).d0(replyMessageId);
                if (item != null && (replyItem == null || !replyItem.b.equals(item.b))) {
                    showReplyPreview(item);
                }
            }
        }

        public MessageListRefresher() {
            this.messageItem = null;
            this.scrollToBottom = true;
        }

        /**
         * Used by the status and read receivers with false to redraw without moving the list.
         */
        public MessageListRefresher(boolean scrollToBottom) {
            this.messageItem = null;
            this.scrollToBottom = scrollToBottom;
        }
    }

    /**
     * Called by fetchOlderMessages with the entries before the anchor and whether the archive has
     * more.
     */
    public interface OlderMessagesCallback {
        void onLoaded(List<y40> messages, boolean hasMore);
    }
}

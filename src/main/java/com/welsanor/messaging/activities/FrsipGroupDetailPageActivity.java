package com.welsanor.messaging.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.welsanor.messaging.R;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.crosssite.DomainManager;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLogger;
import unnamed.AvatarLoader;
import unnamed.ChatDatabase;
import unnamed.ChatManager;
import unnamed.ChatRequest;
import unnamed.ChatRoom;
import unnamed.ContextExtension;
import unnamed.DestroyGroupTask;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.FileSender;
import unnamed.FileStorage;
import androidx.fragment.app.FragmentTransaction;
import unnamed.GroupDetailsFragment;
import unnamed.GroupMember;
import unnamed.GroupNameExtension;
import unnamed.GroupUpdateExtension;
import unnamed.ImageCallback;
import unnamed.ImageFile;
import unnamed.ImageSendTask;
import unnamed.ImageSender;
import unnamed.JidUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.MemberExtension;
import unnamed.MemberRemovedExtension;
import unnamed.MessageSender;
import unnamed.NameFormatter;
import unnamed.ParticipantsAdapter;
import unnamed.PermissionRequester;
import unnamed.RoomRegistry;
import unnamed.UriUtils;
import unnamed.Utils;
import unnamed.Validator;

/**
 * Abstract base for the group detail screen. Subclasses supply the header colour and the activity
 * classes opened for a contact's details and for inviting. The participant list and the emoji
 * panel of the group name field report back through the implemented callbacks.
 */
public abstract class FrsipGroupDetailPageActivity extends
        AppCompatActivity implements OnItemClickListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener {

    public static int imagePickRequestCode = 23423;

    /**
     * Refetched from ChatManager in several places, so it usually points at the cached room
     * instance that the request callbacks change.
     */
    public ChatRoom chatRoom;
    public String roomJid;
    public String serverName = "";
    /**
     * A copy of chatRoom.members, with the current user moved to index 0 by moveSelfToTop; the
     * adapter and onItemClick both index into this list.
     */
    public ArrayList<GroupMember> members = new ArrayList<>();
    public ListView occupantsList;
    public ParticipantsAdapter participantsAdapter;

    public XMPPConnection xmppConnection;
    public boolean isAdmin;
    public boolean isCurrentUserInList;
    public boolean canInvite = false;
    public boolean isImRoom = false;
    public View inviteButton, deleteGroupButton, destroyGroupButton;
    public View leaveGroupButton;
    public EmojiconEditText groupNameEditText;
    public TextView participantsLabel;
    public Toast leaveFailedToast;
    public ImageView groupAvatarView;
    public View groupNameLabelOnPressView;
    public abstract Class<? extends FrsipOneToOneDetailPageActivity> getOneToOneDetailClass();
    public abstract Class<? extends FrsipCreateConversationActivity> getCreateConversationClass();
    public GroupDetailsFragment detailsFragment;
    public RelativeLayout notificationLayout;
    public SwitchCompat notificationSwitch;
    public View saveGroupNameView;
    public View editGroupNameView;
    public View emoticonShowView;
    public FrameLayout emojiconFrame;
    public ImageSender imageSender;


    public OnClickListener inviteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request code 0 is used here; onActivityResult skips a reply with request 0 and
            // result 1.
            Intent createGroupIntent = new Intent(FrsipGroupDetailPageActivity.this, getCreateConversationClass());
            createGroupIntent.putExtra("invitingTo", roomJid);
            createGroupIntent.putExtra("FrsipCreateConversationActivity.TYPE", 2);
            startActivityForResult(createGroupIntent, 0);
        }

    };
    public RelativeLayout headerLayout;
    /**
     * Empty until the server confirms a rename in this session; checkGroupNameChange uses it on
     * pause to repair the cache and database.
     */
    public String pendingGroupName = "";

    public BroadcastReceiver leaveRoomReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent
                    .getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false);
            String id = intent
                    .getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
            // Leave broadcasts for other rooms reach this receiver too and are ignored.
            if (!id.equals(roomJid)) {
                return;
            }

            if (success) {
                // The same result code is returned after deleting the group, so the caller can
                // treat leave and delete alike.
                FrsipGroupDetailPageActivity.this.setResult(133123);
                finish();
            } else {
                leaveFailedToast.show();
            }
        }
    };

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(groupNameEditText, emojicon);
    }

    @SuppressWarnings("deprecation")
    public final void addDetailsFragment() {
        detailsFragment = (GroupDetailsFragment) getSupportFragmentManager().findFragmentByTag(GroupDetailsFragment.getFragmentTag());

        if(detailsFragment == null) {
            detailsFragment = GroupDetailsFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(detailsFragment, GroupDetailsFragment.getFragmentTag());
            transaction.commit();
        }

    }

    /**
     * Puts the current user first and derives isAdmin from that entry. isAdmin is reset first, so
     * a user who is not in the list is never an admin. Example: [A, B, me, C] becomes [me, A, B,
     * C]. Only the first match is moved.
     */
    public void moveSelfToTop() {
        isAdmin = false;
        // With no room or an empty list, isAdmin stays false and the list is left unchanged.
        if (chatRoom == null || !Validator.hasItems(members)) {
            return;
        }

        for (int i = 0; i < members.size(); i++) {
            GroupMember m = members.get(i);
            if (m.isCurrentUser(this)) {
                members.remove(i);
                members.add(0, m);
                isCurrentUserInList = true;
                isAdmin = m.isAdmin();
                break;
            }
        }
    }

    public abstract int getThemeColor();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A reply from the invite screen (request 0, result 1) needs no handling here.
        if (requestCode != 0 || resultCode != 1) {
            if (resultCode == imagePickRequestCode) {
                if (resultCode == RESULT_OK) {

                    String path = UriUtils.getPath(this,
                            data.getData());

                    if (path != null) {
                        FileSender.send(path);
                    }

                }
            } else if (requestCode == 294 || requestCode == 291) {
                // request codes handed to ImageSender by imageOptionsListener
                if (resultCode == RESULT_OK && imageSender != null) {
                    imageSender.onResult(requestCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open emoji panel takes the back press first; only a second press leaves the screen.
        if(emojiconFrame.getVisibility() == View.VISIBLE){
            emojiconFrame.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("ShowToast")
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the permission fragment exists before any click can need
        // it.
        addDetailsFragment();
        setContentView(R.layout.activity_group_detail_page);

        leaveGroupButton = findViewById(R.id.leaveGroup);
        leaveGroupButton.setOnClickListener(leaveGroupListener);
        deleteGroupButton = findViewById(R.id.deleteGroup);
        deleteGroupButton.setOnClickListener(deleteGroupListener);
        destroyGroupButton = findViewById(R.id.destroyGroup);
        destroyGroupButton.setOnClickListener(destroyGroupListener);

        xmppConnection = ChatManager.getXmppConnection(this);
        ChatManager.getInstance().register(this);

        groupAvatarView = (ImageView)findViewById(R.id.group_name_label);
        groupNameLabelOnPressView = findViewById(R.id.group_name_label_on_press);
        groupNameLabelOnPressView.setOnClickListener(groupNameLabelClickListener);

        Intent i = getIntent();
        roomJid = i.getStringExtra("roomDetailsFor");
        serverName = i.getStringExtra("serverName");

        chatRoom = ChatManager.getInstance().findChatRoom(this, roomJid, serverName);

        emojiconFrame = (FrameLayout) findViewById(R.id.flEmojicon);
        emoticonShowView = findViewById(R.id.emoticonShow);
        emoticonShowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(emojiconFrame.getVisibility() == View.GONE){
                    emojiconFrame.setVisibility(View.VISIBLE);
                    FrsipChatWindowActivity.hideSoftKeyboard(FrsipGroupDetailPageActivity.this);
                } else {
                    emojiconFrame.setVisibility(View.GONE);
                }
            }
        });

        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        // A theme colour of 0 falls back to the default dark action bar colour.
        int color = getThemeColor() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColor();
        headerLayout.setBackgroundResource(color);

        participantsLabel = (TextView) findViewById(R.id.tvParticipants);

        saveGroupNameView = findViewById(R.id.edit_save_group_name);
        saveGroupNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit controls are reset before validation, so edit mode ends even when the
                // name is rejected.
                saveGroupNameView.setVisibility(View.GONE);
                emoticonShowView.setVisibility(View.GONE);
                editGroupNameView.setVisibility(View.VISIBLE);
                groupNameEditText.setEnabled(false);
                if(!isTablet()){
                    groupAvatarView.setVisibility(View.VISIBLE);
                }

                AppLogger.log("Changing group name..");
                final String newName = groupNameEditText.getText().toString();
                // An empty name or an unchanged name sends no request.
                if (!Validator.hasText(newName) || newName.equals(chatRoom.name)) {
                    emojiconFrame.setVisibility(View.GONE);
                    return;
                }
                // The cached name changes before the request is sent. The database is written only
                // on a successful reply, and pendingGroupName lets checkGroupNameChange write it
                // again on pause if it did not stick.
                chatRoom.name = newName;

                HashMap<String, String> additionalData = new HashMap<>();
                additionalData.put("unique_id", chatRoom.getRoomJid(FrsipGroupDetailPageActivity.this));

                HashMap<String, String> jsonMap = new HashMap<>();
                jsonMap.put("name", chatRoom.name);

                ChatRequest.RequestType requestType = ChatRequest.RequestType.GroupNameUpdate;
                ChatRequest request = new ChatRequest(ChatManager.getInstance().getRequestQueue(),
                        requestType, jsonMap, additionalData,
                        new ChatRequest.SuccessListener(requestType) {
                            @Override
                            public void onResponse(JSONObject response) {
                                super.onResponse(response);

                                try {
                                    if(response.getBoolean("success")) {
                                        AppLogger.log("Changing group name SUCCESSFUL");
                                        pendingGroupName = newName;

                                        String roomJid = DomainManager
                                                .buildConferenceAddress(FrsipGroupDetailPageActivity.this,
                                                        chatRoom.id, serverName);

                                        // Inform the others in the group
                                        Stanza changeName = new Message(JidUtils.toJid(roomJid),
                                                Message.Type.groupchat);
                                        // Each outgoing stanza gets a fresh packet id from
                                        // ChatManager.
                                        changeName.setPacketID(ChatManager.getInstance()
                                                .nextPacketId(FrsipGroupDetailPageActivity.this));
                                        changeName.addExtension(new GroupNameExtension(chatRoom.name));

                                        String context = DomainManager.getLocalServerName
                                                (FrsipGroupDetailPageActivity.this);
                                        // The context extension is attached only when a current
                                        // domain is set.
                                        if (!context.isEmpty()) {
                                            changeName.addExtension(new ContextExtension(context));
                                        }

                                        MessageSender.getInstance(FrsipGroupDetailPageActivity.this)
                                                .send(changeName, chatRoom.mucRoom);

                                        ChatDatabase db = ChatDatabase
                                                .getInstance(FrsipGroupDetailPageActivity.this);
                                        // The database is updated only after the other members
                                        // have been told of the new name.
                                        db.updateRoomName(chatRoom.id, newName, serverName);

                                        Toast.makeText(FrsipGroupDetailPageActivity.this,
                                                getString(R.string.name_update_notify),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new ChatRequest.ErrorListener(FrsipGroupDetailPageActivity.this,
                                requestType) {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);

                                NetworkResponse response = error.networkResponse;
                                AppLogger.log("Changing group name unsuccessful. reason " +
                                        error.getMessage());

                            }
                        }
                );
                ChatManager.getInstance().getRequestQueue().add(request);

                emojiconFrame.setVisibility(View.GONE);
            }
        });

        editGroupNameView = findViewById(R.id.edit_group_name);
        editGroupNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Groups for which isRemote is true cannot be renamed from here, and neither can
                // their avatar be changed.
                if (chatRoom.isRemote(FrsipGroupDetailPageActivity.this)){
                    Toast.makeText(FrsipGroupDetailPageActivity.this, R.string.cannot_do_this_action_for_remote_groupchat, Toast.LENGTH_SHORT).show();
                    return;
                }
                saveGroupNameView.setVisibility(View.VISIBLE);
                emoticonShowView.setVisibility(View.VISIBLE);
                editGroupNameView.setVisibility(View.GONE);
                groupNameEditText.setEnabled(true);
                groupNameEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(groupNameEditText, InputMethodManager.SHOW_IMPLICIT);
                if(!isTablet()){
                    groupAvatarView.setVisibility(View.GONE);
                }
            }
        });

        // The edit listeners above are already set. When the room is not in the cache, the screen
        // closes before anything reads chatRoom.
        if (chatRoom == null) {
            finish();
            return;
        }

        // A copy, so that moving the current user to the front leaves chatRoom.members in its
        // original order.
        members = new ArrayList<GroupMember>(chatRoom.members);
        moveSelfToTop();

        getResources().getDrawable(R.drawable.messaging_icon_05);

        View backButton = findViewById(R.id.ibBack);
        groupNameEditText = (EmojiconEditText) findViewById(R.id.groupName);
        groupNameEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiconFrame.setVisibility(View.GONE);
            }
        });
        groupNameEditText.setText(chatRoom.name);
        occupantsList = (ListView) findViewById(R.id.groupOccupants);
        occupantsList.setDivider(null);

        // Public rooms hide the participant list from non-admins and never show a participant
        // count.
        if (chatRoom != null && chatRoom.type == ChatDatabase.ChatRoomType.Public.getValue()
                && !this.isAdmin) {
            occupantsList.setVisibility(View.GONE);
        } else {
            if (chatRoom != null) {
                if (chatRoom.type != ChatDatabase.ChatRoomType.Public.getValue()) {
                    participantsLabel.setText(getString(R.string.group_participants)
                            + " (" + members.size() + ")");
                }
                participantsAdapter = new ParticipantsAdapter(
                        FrsipGroupDetailPageActivity.this, members);
                occupantsList.setAdapter(participantsAdapter);
            }


        }

        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inviteButton = findViewById(R.id.buttonTwo);
        inviteButton.setOnClickListener(inviteClickListener);

        leaveFailedToast = Toast.makeText(this, "Failed to leave room",
                Toast.LENGTH_SHORT);

        notificationLayout = (RelativeLayout) findViewById(R.id.rlNotification);
        notificationSwitch = (SwitchCompat) findViewById(R.id.scNotification);
        // The initial state is set before the listener is attached, so loading the saved setting
        // does not write it back.
        notificationSwitch.setChecked(ChatManager.isNotificationEnabled(this, roomJid, serverName));
        notificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the whole row toggles the switch, and the change listener below then
                // saves the new state.
                notificationSwitch.toggle();
            }
        });
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ChatManager.setNotificationEnabled(FrsipGroupDetailPageActivity.this, roomJid, serverName,
                        notificationSwitch.isChecked());
            }
        });
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(groupNameEditText);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Index 0 is the current user after moveSelfToTop, and tapping your own entry does
        // nothing.
        if (isCurrentUserInList && position == 0) {
            return;
        }

        // If the room has left the cache meanwhile, the tap is ignored.
        ChatRoom chatRoom = ChatManager.getInstance().findChatRoom(this, roomJid, serverName);
        if (chatRoom == null) return;
        // Position maps straight into members because the adapter was built from this same list.
        GroupMember selectedMember = members.get(position);
        String displayName = ((MessagingApplication) getApplication())
                .getContactName(selectedMember.getJid());

        // cross-site participants are shown with the name of their domain
        if (selectedMember.isCrossSite(FrsipGroupDetailPageActivity.this)) {
            displayName = NameFormatter.DISPLAY_NAME.format(
                    FrsipGroupDetailPageActivity.this,
                    selectedMember.getJid(),
                    DomainManager.getServerNameForDomain(FrsipGroupDetailPageActivity.this,
                            selectedMember.getDomain()));
        }

        showParticipantOptions(selectedMember, displayName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so a confirmed rename is written to the database again before the
        // screen goes away.
        checkGroupNameChange();
        // Paired with the registration in onResume, so the receiver is active only while the
        // screen is in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds members and the adapter from the current room, so changes made elsewhere show
        // up on return.
        refreshMembers();

        if (participantsAdapter != null) {
            participantsAdapter.notifyDataSetChanged();
        }

        boolean shouldShowGroupNameEdit = false;
        boolean shouldShowLeaveButton = false;

        if (chatRoom != null) {
            groupNameEditText.setText(chatRoom.name);
        }

        // Which controls appear depends on room type. A public room's name is editable only if
        // RoomRegistry lists it. A private room's name is editable only by an admin. An IM room's
        // name is always editable: an admin can invite, and anyone can leave a room that is not
        // local.
        if (chatRoom.type == ChatDatabase.ChatRoomType.Public.getValue()) {
            if (RoomRegistry.getRooms(FrsipGroupDetailPageActivity.this).size() > 0) {
                for (ChatRoom chatRoom : RoomRegistry.getRooms(FrsipGroupDetailPageActivity.this)) {
                    if (chatRoom.id.equals(this.chatRoom.id)) {
                        shouldShowGroupNameEdit = true;
                        break;
                    }
                }
            }
        } else if (chatRoom.type == ChatDatabase.ChatRoomType.Private.getValue()) {
            shouldShowGroupNameEdit = isAdmin;
        } else if (chatRoom.type == ChatDatabase.ChatRoomType.IM.getValue()) {
            shouldShowGroupNameEdit = true;
            canInvite = isAdmin;
            isImRoom = canInvite;
            shouldShowLeaveButton = !ChatManager.getInstance().isLocalRoom(this,
                    chatRoom);

        }

        if (shouldShowGroupNameEdit) {
            editGroupNameView.setVisibility(View.VISIBLE);
            groupNameLabelOnPressView.setEnabled(true);
        } else {
            editGroupNameView.setVisibility(View.GONE);
            groupNameLabelOnPressView.setEnabled(false);
        }

        if (canInvite) {
            inviteButton.setVisibility(View.VISIBLE);
        } else {
            inviteButton.setVisibility(View.GONE);
        }

        if (shouldShowLeaveButton) {
            leaveGroupButton.setVisibility(View.VISIBLE);
        } else {
            leaveGroupButton.setVisibility(View.GONE);
        }

        // The destroy button is never shown by this screen.
        destroyGroupButton.setVisibility(View.GONE);

        ChatRoom c = ChatManager.getInstance().findChatRoom(
                FrsipGroupDetailPageActivity.this, roomJid, serverName);

        // These checks override the ones above: if the room is not cached or the current user is
        // not a member, invite, rename, leave and the avatar tap are all turned off.
        if (c == null || !isCurrentUserInList) {
            inviteButton.setVisibility(View.GONE);
            editGroupNameView.setVisibility(View.GONE);
            groupNameLabelOnPressView.setOnClickListener(null);
            leaveGroupButton.setVisibility(View.GONE);
        }

        String jid = chatRoom.getRoomJid(FrsipGroupDetailPageActivity.this);

        AvatarLoader.load(this, groupAvatarView, jid, R.drawable.messaging_icon_04, true);

        LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));

    }

    /**
     * Tablets keep the group avatar visible while the name is being edited.
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Asks the server to remove the member. On success it tells the room, updates the cached room
     * and database, and sends the removed member a direct notice.
     */
    public final void removeMember(final GroupMember member) {
        // The room is refetched so the success callback changes the cached instance.
        chatRoom = ChatManager.getInstance()
                .findChatRoom(this, roomJid, serverName);

        HashMap<String, String> additionalData = new HashMap<>();
        additionalData.put("unique_id", chatRoom.id);
        additionalData.put("username", member.getDisplayName(this));

        ChatRequest.RequestType requestType = ChatRequest.RequestType.GroupMemberRemove;
        ChatRequest request = new ChatRequest(ChatManager.getInstance()
                .getRequestQueue(), requestType, null, additionalData,
                new ChatRequest.SuccessListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);

                        try {
                            if (response.getBoolean("success")) {
                                // The room may be gone or have no MUC by the time the reply
                                // arrives; nothing is sent then.
                                if (chatRoom == null || chatRoom.mucRoom == null) {
                                    return;
                                }
                                String jid = DomainManager
                                        .buildServerAddress(FrsipGroupDetailPageActivity.this,
                                                member.getJid(),
                                                member.getDomain());

                                String roomJid = DomainManager
                                        .buildConferenceAddress(FrsipGroupDetailPageActivity.this,
                                                chatRoom.id, serverName);
                                // Addressed to the room so the remaining members learn who was
                                // removed.
                                Stanza stanza = new Message(JidUtils.toJid(roomJid),
                                        Message.Type.groupchat);
                                boolean domainSupport = DomainManager
                                        .hasDomains(FrsipGroupDetailPageActivity.this);
                                // With domain support, the room's domain goes into the extension
                                // as well.
                                stanza.addExtension(domainSupport ? new MemberExtension(jid, chatRoom.domain)
                                        : new MemberExtension(jid));
                                stanza.setPacketID(ChatManager.getInstance()
                                        .nextPacketId(FrsipGroupDetailPageActivity.this));

                                MessageSender
                                        .getInstance(FrsipGroupDetailPageActivity.this)
                                        .send(stanza, chatRoom.mucRoom);

                                // remove member from group
                                for (int i = 0; i < chatRoom.members.size(); i++) {
                                    GroupMember m = chatRoom.members.get(i);
                                    if (m == null) {
                                        continue;
                                    }

                                    // Matched with equals on the cached list. Null entries are
                                    // skipped, and only the first match is removed.
                                    if (member.equals(m)) {
                                        chatRoom.members.remove(i);
                                        break;
                                    }
                                }

                                // The database is written after the member is removed from the
                                // cached list.
                                ChatDatabase.getInstance(
                                        FrsipGroupDetailPageActivity.this)
                                        .updateRoom(chatRoom);

                                // remove for other party
                                Stanza message = new Message(JidUtils.toJid(jid),
                                        Message.Type.normal);

                                // This goes to the member's own jid, not the room, and carries the
                                // room jid so the recipient can tell which room dropped them.
                                message.addExtension(domainSupport ? new MemberRemovedExtension(
                                        roomJid, chatRoom.domain)
                                        : new MemberRemovedExtension(roomJid));

                                String context = DomainManager.getLocalServerName
                                        (FrsipGroupDetailPageActivity.this);
                                if (!context.isEmpty()) {
                                    message.addExtension(new ContextExtension(context));
                                }
                                message.setPacketID(ChatManager.getInstance()
                                        .nextPacketId(FrsipGroupDetailPageActivity.this));

                                MessageSender
                                        .getInstance(FrsipGroupDetailPageActivity.this)
                                        .send(message, null);

                                // The list is rebuilt only when it is shown; a hidden public list
                                // has no adapter.
                                if (participantsAdapter != null) {
                                    refreshMembers();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new ChatRequest.ErrorListener(this, requestType) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                NetworkResponse response = error.networkResponse;
            }
        });
        ChatManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * Asks the server to make the member an admin. On success it tells the room, flags the member
     * in the cached room and saves it.
     */
    public final void makeAdmin(final GroupMember member) {
        chatRoom = ChatManager.getInstance()
                .findChatRoom(this, roomJid, serverName);

        HashMap<String, String> additionalData = new HashMap<>();
        additionalData.put("unique_id", chatRoom.id);
        additionalData.put("username", member.getJid());

        ChatRequest.RequestType requestType = ChatRequest.RequestType.GroupMemberToAdmin;
        ChatRequest request = new ChatRequest(ChatManager.getInstance()
                .getRequestQueue(), requestType, null, additionalData,
                new ChatRequest.SuccessListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);

                        try {
                            if (response.getBoolean("success")) {
                                if (chatRoom == null
                                        || chatRoom.mucRoom == null ||
                                        members == null) {
                                    AppLogger.error("ChatRoom does not have MUC");
                                    return;
                                }

                                String roomJid = DomainManager
                                        .buildConferenceAddress(FrsipGroupDetailPageActivity.this,
                                                chatRoom.id, serverName);

                                Stanza stanza = new Message(JidUtils.toJid(roomJid),
                                        Message.Type.groupchat);
                                // The stanza carries only the update type, not the member who was
                                // made admin.
                                stanza.addExtension(new GroupUpdateExtension(
                                        GroupUpdateExtension.UpdateType.UPDATE_GROUP, null));

                                MessageSender
                                        .getInstance(
                                                FrsipGroupDetailPageActivity.this)
                                        .send(stanza, chatRoom.mucRoom);


                                // Only the cached member is flagged. The members copy picks up the
                                // change when refreshMembers rebuilds it.
                                for (int i = 0; i < chatRoom.members.size(); i++) {
                                    if (chatRoom.members.get(i).equals(member)) {
                                        chatRoom.members.get(i).setAdmin(true);
                                        break;
                                    }
                                }

                                ChatDatabase
                                        .getInstance(
                                                FrsipGroupDetailPageActivity.this)
                                        .updateRoom(chatRoom);

                                if (participantsAdapter != null) {
                                    refreshMembers();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new ChatRequest.ErrorListener(this, requestType) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                NetworkResponse response = error.networkResponse;
            }
        });
        ChatManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * Reloads the room and rebuilds members, the participant count and the adapter. Any ordering
     * done to the old list is lost and then redone by moveSelfToTop.
     */
    public void refreshMembers() {
        this.chatRoom = ChatManager.getInstance().findChatRoom(this, roomJid,
                serverName);

        if (this.chatRoom == null) {
            // Falls back to the stored copy when the room is no longer cached.
            this.chatRoom = ChatDatabase.getInstance(this).findRoom(roomJid,
                    serverName);
            // In the stored copy, the current user is removed before copying. moveSelfToTop then
            // finds no self entry and leaves isAdmin false.
            for (int i = 0; i < this.chatRoom.members.size(); i++) {
                GroupMember m = this.chatRoom.members.get(i);
                if (m == null) {
                    continue;
                }

                if (m.isCurrentUser(this)) {
                    this.chatRoom.members.remove(i);
                    break;
                }
            }
        }

        members = new ArrayList<GroupMember>(this.chatRoom.members);
        if (this.chatRoom.type != ChatDatabase.ChatRoomType.Public.getValue()) {
            participantsLabel.setText(getString(R.string.group_participants)
                    + " (" + members.size() + ")");
        }

        // This also recomputes isAdmin from the fresh list.
        moveSelfToTop();

        participantsAdapter = new ParticipantsAdapter(this, members);
        occupantsList.setAdapter(participantsAdapter);
    }

    public final void showParticipantOptions(final GroupMember member,
                                        final String displayName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A non-admin gets the basic options. An admin viewing another admin gets no promote
        // option, and an admin viewing a non-admin gets all three. The cases below depend on that
        // item order: 0 view, 1 remove, 2 make admin.
        int dialogArray = R.array.participant_info;
        if (isAdmin && member.isAdmin()) {
            dialogArray = R.array.participant_info_no_admin;
        } else if (isAdmin) {
            dialogArray = R.array.participant_info_admin;
        }
        builder.setTitle(displayName)
                .setItems(dialogArray,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        // view info

                                        // cannot view details of cross site
                                        // contacts
                                        if (member.isCrossSite(FrsipGroupDetailPageActivity.this)) {
                                            Toast.makeText(FrsipGroupDetailPageActivity.this,
                                                    R.string.view_crosssite_contact_info_not_allowed,
                                                    Toast.LENGTH_SHORT).show();

                                        } else {
                                            Intent i = new Intent(
                                                    FrsipGroupDetailPageActivity.this,
                                                    getOneToOneDetailClass());
                                            i.putExtra(
                                                    "com.welsanor.messaging.application.MessagingApplication.JID",
                                                    member.getJid());
                                            startActivity(i);
                                        }

                                        break;

                                    case 1:
                                        removeMember(member);

                                        break;

                                    case 2:
                                        // cross-site users cannot be
                                        // promoted to admin
                                        if (member.isCrossSite(FrsipGroupDetailPageActivity.this)) {
                                            Toast.makeText(
                                                    FrsipGroupDetailPageActivity.this,
                                                    R.string.cannot_do_this_action_for_remote_groupchat,
                                                    Toast.LENGTH_SHORT).show();

                                        } else {
                                            makeAdmin(member);
                                        }

                                        break;

                                    default:
                                        break;
                                }

                            }

                        });
        builder.show();
    }

    /**
     * Acts only when a rename was confirmed in this session. If the cache or the database still
     * disagrees with the confirmed name, chatRoom is given that name and saved.
     */
    public final void checkGroupNameChange() {
        AppLogger.log("No change group name happened");
        if (pendingGroupName.isEmpty()) {
            return;
        }
        AppLogger.log("change group name happened");
        ChatRoom roomFromCache = ChatManager.getInstance()
                .findChatRoom(FrsipGroupDetailPageActivity.this, roomJid, serverName);
        ChatRoom roomFromDatabase = ChatDatabase.getInstance(this).findRoom(roomJid, serverName);

        // Both copies must match; if either one differs, the room is saved again.
        if (roomFromCache.name.equals(pendingGroupName) && roomFromDatabase.name.equals(pendingGroupName)) {
            AppLogger.log("Group name was already successfully updated. No need to do anything");
            return;
        } else {
            AppLogger.log("Group name wasn't updated successfully..... same with cache? "
                    + roomFromCache.name.equals(pendingGroupName) + ", same with DB? " + roomFromDatabase.name.equals(pendingGroupName));
        }

        // name was not updated or not updated in DB
        chatRoom.name = pendingGroupName;
        ChatDatabase.getInstance(this).updateRoom(chatRoom);
    }

    public OnClickListener leaveGroupListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ChatManager.getInstance().leaveRoom(
                    FrsipGroupDetailPageActivity.this, chatRoom);
        }
    };

    public OnClickListener destroyGroupListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Runs on the thread pool, so it does not wait behind other AsyncTasks on the serial
            // default executor.
            new DestroyGroupTask(FrsipGroupDetailPageActivity.this, chatRoom,
                    FrsipGroupDetailPageActivity.this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    public OnClickListener deleteGroupListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(FrsipGroupDetailPageActivity.this);
            builder.setTitle(R.string.delete_group)
                    .setMessage(R.string.delete_group_message)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface
                                                            dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setPositiveButton(R.string.delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface
                                                            dialog, int which) {
                                    // Order: the server delete is requested first, then the room
                                    // is removed from the cache and from the database, and only
                                    // then does the screen close with the shared result code.
                                    ChatManager.getInstance().deleteGroup(chatRoom);
                                    ChatManager.getInstance().removeRoomLocally(
                                            FrsipGroupDetailPageActivity.this,
                                            chatRoom.id, chatRoom.domain);
                                    ChatDatabase.getInstance(FrsipGroupDetailPageActivity.this).deleteRoom(chatRoom);
                                    setResult(133123);
                                    finish();
                                }
                            });
            builder.create().show();
        }
    };

    public OnClickListener groupNameLabelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Remote groups cannot change their avatar, just as they cannot be renamed.
            if (chatRoom.isRemote(FrsipGroupDetailPageActivity.this)){
                Toast.makeText(FrsipGroupDetailPageActivity.this, R.string.cannot_do_this_action_for_remote_groupchat, Toast.LENGTH_SHORT).show();
                return;
            }
            // The image source dialog appears only once permission is granted; a denial does
            // nothing.
            detailsFragment.requestPermission(1, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                    new AlertDialog.Builder(FrsipGroupDetailPageActivity.this)
                            .setItems(getResources().getStringArray(R.array.image_options), imageOptionsListener)
                            .create()
                            .show();
                }

                @Override
                public void onDenied() {

                }
            });
        }
    };

    public DialogInterface.OnClickListener imageOptionsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // Item 0 gives request code 294 and any other item gives 291. onActivityResult sends
            // both codes back to this imageSender.
            int intent = which != 0 ? 291 : 294;
            imageSender = new ImageSender(FrsipGroupDetailPageActivity.this, intent,
                    getString(R.string.app_name) + Utils.generateSuffix(), false,
                    FileStorage.getImageDirectory());
            imageSender.setCallback(imageCallback);
            try {
                // If the picker fails to start, the error is only logged.
                imageSender.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public ImageCallback imageCallback = new ImageCallback() {
        @Override
        public void onError(String error) {
            AppLogger.error("Error: " + error);
        }

        @Override
        public void onImageReady(final ImageFile imageFile) {
            // The send task is started on the UI thread because AsyncTask must be executed from
            // the main thread, and the callback may arrive on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ImageSendTask(FrsipGroupDetailPageActivity.this, imageFile,
                            "image/jpeg", chatRoom).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    };

    public void setGroupAvatar(Bitmap bitmap){
        groupAvatarView.setImageBitmap(bitmap);
    }
}

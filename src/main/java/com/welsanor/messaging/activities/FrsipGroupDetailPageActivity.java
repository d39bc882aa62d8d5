/*
 * Shows the details of one group conversation (its name, avatar, participant list and notification
 * switch) and lets the user rename it, change the avatar, invite, remove or promote members, and
 * leave or delete it. onCreate loads the group from MessageRepository using the roomJid and
 * serverName extras, builds the views and closes if no group is stored. onResume rebuilds the
 * member list through refreshMembers and then chooses which controls to show from the group type,
 * admin status and membership. Renames, removals and promotions go to the server as
 * MessagingRequest calls. Only a successful reply sends XMPP stanzas to the room, or to the
 * removed member, and writes the database. chatRoom and members are refetched often, and
 * pendingGroupName is checked on every pause.
 */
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
import org.linphone.RootApplication;
import com.welsanor.messaging.crosssite.DomainManager;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.extensions.CommandExtension;
import com.welsanor.messaging.network.MessagingRequest;
import com.welsanor.messaging.util.XmppConnectionUtils;
import com.welsanor.messaging.v2.data.Group;
import com.welsanor.messaging.v2.data.ParticipantUser;
import com.welsanor.messaging.v2.data.source.MessageRepository;
import com.welsanor.messaging.v2.db.GroupType;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.AvatarLoader;
import unnamed.CrossSitePacketExtension;
import unnamed.DestroyGroupTask;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import unnamed.ChosenImage;
import unnamed.ImageChooserListener;
import unnamed.ImageChooserManager;
import unnamed.ImageFileDirectory;
import unnamed.ImageUploadTask;
import androidx.fragment.app.FragmentTransaction;
import unnamed.ContactPickerFragment;
import unnamed.GroupMembership;
import unnamed.TitlePacketExtension;
import unnamed.JidUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.KickPacketExtension;
import unnamed.KickedPacketExtension;
import unnamed.ParticipantsAdapter;
import unnamed.TransferTabListener;
import unnamed.RoomRegistry;

/**
 * Subclasses supply the header color and the activity classes opened for one-to-one details and
 * for inviting. This class receives list taps and the emoji panel's clicks and backspaces for the
 * group name field.
 */
public abstract class FrsipGroupDetailPageActivity extends
        AppCompatActivity implements OnItemClickListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener, EmojiconGridFragment.OnEmojiconClickedListener {

    /**
     * Request code for a picture picked directly; onActivityResult turns the returned image into
     * the group avatar.
     */
    public static int imagePickRequestCode = 23423;

    /**
     * Refetched from MessageRepository in several places, so the request callbacks work on the
     * stored group as it is then.
     */
    public Group chatRoom;
    /**
     * Together with serverName, this is the key for every MessageRepository.getGroup lookup here;
     * both come from the launching intent.
     */
    public String roomJid;
    public String serverName = "";
    /**
     * A copy of getRoomMembers(), with the current user moved to index 0 by moveSelfToTop; the
     * adapter and onItemClick both index into this list.
     */
    public ArrayList<ParticipantUser> members = new ArrayList<>();
    public ListView occupantsList;
    public ParticipantsAdapter participantsAdapter;

    public XMPPConnection xmppConnection;
    /**
     * Set only by moveSelfToTop, from the current user's participant record; false when the user
     * is not found. It decides the dialog options, the name editing in private rooms and the
     * invite button in IM rooms.
     */
    public boolean isAdmin;
    /**
     * Set to true by moveSelfToTop when the current user is found among the members. onItemClick
     * then treats row 0 as the user's own row, and onResume hides the editing controls when it is
     * false.
     */
    public boolean isCurrentUserInList;
    /**
     * Assigned only in onResume's IM-room branch, so for other group types it keeps its initial
     * false and the invite button stays hidden.
     */
    public boolean canInvite = false;
    public boolean isImRoom = false;
    public View inviteButton, deleteGroupButton, destroyGroupButton;
    public View leaveGroupButton;
    public EmojiconEditText groupNameEditText;
    public TextView participantsLabel;
    /**
     * Built once in onCreate and shown by leaveRoomReceiver when a leave attempt for this room
     * reports failure.
     */
    public Toast leaveFailedToast;
    public ImageView groupAvatarView;
    public View groupNameLabelOnPressView;
    public abstract Class<? extends FrsipOneToOneDetailPageActivity> getOneToOneDetailClass();
    public abstract Class<? extends FrsipCreateConversationActivity> getCreateConversationClass();
    /**
     * A fragment added without a view, whose requestPermission call gates the avatar picker.
     */
    public ContactPickerFragment detailsFragment;
    public RelativeLayout notificationLayout;
    public SwitchCompat notificationSwitch;
    public View saveGroupNameView;
    public View editGroupNameView;
    public View emoticonShowView;
    public FrameLayout emojiconFrame;
    /**
     * Created anew for each choice in the image options dialog. onActivityResult passes codes 291
     * and 294 back to it.
     */
    public ImageChooserManager imageSender;


    /**
     * Opens the create-conversation screen in invite mode for this room, with request code 0.
     * onActivityResult does nothing for code 0 with result 1; the member list is rebuilt by
     * onResume when this screen comes back to the front.
     */
    public OnClickListener inviteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent createGroupIntent = new Intent(FrsipGroupDetailPageActivity.this, getCreateConversationClass());
            createGroupIntent.putExtra("invitingTo", roomJid);
            createGroupIntent.putExtra("FrsipCreateConversationActivity.TYPE", 2);
            startActivityForResult(createGroupIntent, 0);
        }

    };
    public RelativeLayout headerLayout;
    /**
     * Empty until the server confirms a rename in this session; checkGroupNameChange uses it on
     * pause to repair the database.
     */
    public String pendingGroupName = "";

    /**
     * Registered in onResume and unregistered in onPause, so leave results are handled only while
     * this screen is in the foreground.
     */
    public BroadcastReceiver leaveRoomReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent
                    .getBooleanExtra("com.welsanor.hkbu.broadcast.key.success", false);
            String id = intent
                    .getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
            // Broadcasts about other rooms are ignored; only the matching room id closes the
            // screen or shows the failure toast.
            if (!id.equals(roomJid)) {
                return;
            }

            if (success) {
                // The same result code is set after a delete, so the caller sees leaving and
                // deleting the same way.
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

    /**
     * Looks the fragment up by tag first, so a fragment the system restored after recreation is
     * reused instead of a second one being added. It is added with no container, so it has no
     * view.
     */
    @SuppressWarnings("deprecation")
    public final void addDetailsFragment() {
        detailsFragment = (ContactPickerFragment) getSupportFragmentManager().findFragmentByTag(ContactPickerFragment.getFragmentTag());

        if(detailsFragment == null) {
            detailsFragment = ContactPickerFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(detailsFragment, ContactPickerFragment.getFragmentTag());
            transaction.commit();
        }

    }

    /**
     * Moves the current user to index 0 of members and reads their admin flag. Example: members
     * [A, Me, B] becomes [Me, A, B], with isAdmin taken from Me's participant record. Only the
     * first match is moved.
     */
    public void moveSelfToTop() {
        isAdmin = false;
        // isAdmin has already been cleared, so an empty list or missing room leaves the user
        // treated as a non-admin.
        if (chatRoom == null || members.isEmpty()) {
            return;
        }

        for (int i = 0; i < members.size(); i++) {
            ParticipantUser m = members.get(i);
            if (m.getUser().isSelf(this)) {
                members.remove(i);
                members.add(0, m);
                isCurrentUserInList = true;
                isAdmin = m.getParticipant().isAdmin();
                break;
            }
        }
    }

    /**
     * A return of 0 means the default header color is used; any other value is applied as a
     * background resource id.
     */
    public abstract int getThemeColor();

    /**
     * Three cases are handled. A direct pick (imagePickRequestCode) is uploaded as the avatar.
     * Codes 294 and 291 come from ImageChooserManager. The invite result (0, 1) is left to
     * onResume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode != 0 || resultCode != 1) {
            if (requestCode == imagePickRequestCode) {
                if (resultCode == RESULT_OK) {

                    // Turns the returned content uri into a file path. When no path can be
                    // resolved, no upload starts.
                    String path = ImageFileDirectory.getPath(this,
                            data.getData());

                    // The picked picture becomes the group's avatar.
                    if (path != null) {
                        new ImageUploadTask(this, new ChosenImage(path), "image/jpeg", chatRoom)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }
            } else if (requestCode == 294 || requestCode == 291) {
                // request codes handed to ImageChooserManager by imageOptionsListener
                if (resultCode == RESULT_OK && imageSender != null) {
                    imageSender.submit(requestCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the emoji panel is open, back only closes it; a second press leaves the screen.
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

        // Added before the layout is set, so detailsFragment exists before any click listener can
        // use it.
        addDetailsFragment();
        setContentView(R.layout.activity_group_detail_page);

        leaveGroupButton = findViewById(R.id.leaveGroup);
        leaveGroupButton.setOnClickListener(leaveGroupListener);
        deleteGroupButton = findViewById(R.id.deleteGroup);
        deleteGroupButton.setOnClickListener(deleteGroupListener);
        destroyGroupButton = findViewById(R.id.destroyGroup);
        destroyGroupButton.setOnClickListener(destroyGroupListener);

        // Read once here; getMultiUserChat fetches the connection again on each call, so it does
        // not depend on this field.
        xmppConnection = XmppConnectionUtils.getInstance(this).getConnection();

        groupAvatarView = (ImageView)findViewById(R.id.group_name_label);
        groupNameLabelOnPressView = findViewById(R.id.group_name_label_on_press);
        groupNameLabelOnPressView.setOnClickListener(groupNameLabelClickListener);

        Intent i = getIntent();
        // Both extras are the lookup key used by every later getGroup call, by the notification
        // setting and by the leave broadcast check.
        roomJid = i.getStringExtra("roomDetailsFor");
        serverName = i.getStringExtra("serverName");

        // May be null when the room is not stored; the check after the edit listeners closes the
        // screen in that case.
        chatRoom = MessageRepository.getInstance(this).getGroup(roomJid, serverName);

        emojiconFrame = (FrameLayout) findViewById(R.id.flEmojicon);
        emoticonShowView = findViewById(R.id.emoticonShow);
        emoticonShowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the panel hides the soft keyboard so the two do not overlap; a second
                // tap closes the panel.
                if(emojiconFrame.getVisibility() == View.GONE){
                    emojiconFrame.setVisibility(View.VISIBLE);
                    AppSettings.hideSoftKeyboard(FrsipGroupDetailPageActivity.this);
                } else {
                    emojiconFrame.setVisibility(View.GONE);
                }
            }
        });

        headerLayout = (RelativeLayout) findViewById(R.id.headerLayout);
        // getThemeColor is called again for the value, so it must return the same resource id on
        // both calls.
        int color = getThemeColor() == 0 ? R.color.action_bar_holo_dark_theme : getThemeColor();
        headerLayout.setBackgroundResource(color);

        participantsLabel = (TextView) findViewById(R.id.tvParticipants);

        saveGroupNameView = findViewById(R.id.edit_save_group_name);
        saveGroupNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveGroupNameView.setVisibility(View.GONE);
                emoticonShowView.setVisibility(View.GONE);
                editGroupNameView.setVisibility(View.VISIBLE);
                groupNameEditText.setEnabled(false);
                // On phones the avatar was hidden while editing to make room; saving shows it
                // again. Tablets never hide it.
                if(!isTablet()){
                    groupAvatarView.setVisibility(View.VISIBLE);
                }

                Logger.log("Changing group name..");
                final String newName = groupNameEditText.getText().toString();
                // Whitespace-only or unchanged names are dropped after the view has left edit
                // mode. Example: "  " trims to "" and sends nothing.
                if (newName.trim().isEmpty() || newName.equals(chatRoom.getName())) {
                    emojiconFrame.setVisibility(View.GONE);
                    return;
                }
                // The name on this screen's copy changes before the request is sent. The database is written only
                // on a successful reply, and pendingGroupName lets checkGroupNameChange write it
                // again on pause if it did not stick.
                final String oldName = chatRoom.getName();
                chatRoom.setName(newName);

                HashMap<String, String> additionalData = new HashMap<>();
                // The group id goes in additionalData; the body holds only the new name.
                additionalData.put("unique_id", chatRoom.getId());

                HashMap<String, String> jsonMap = new HashMap<>();
                jsonMap.put("name", chatRoom.getName());

                MessagingRequest.MessagingAction requestType = MessagingRequest.MessagingAction.GroupNameUpdate;
                MessagingRequest request = new MessagingRequest(Messaging.getInstance().getRequestQueue(),
                        requestType, jsonMap, additionalData,
                        new MessagingRequest.ResponseListener(requestType) {
                            @Override
                            public void onResponse(JSONObject response) {
                                super.onResponse(response);

                                try {
                                    // If the reply has no boolean "success", getBoolean throws and
                                    // the catch only prints it, so chatRoom keeps the new name
                                    // without a database write.
                                    if(response.getBoolean("success")) {
                                        Logger.log("Changing group name SUCCESSFUL");
                                        pendingGroupName = newName;

                                        // Built from the group id and this screen's serverName, so
                                        // the notice goes to this room's conference address.
                                        String roomJid = DomainManager
                                                .buildConferenceAddress(FrsipGroupDetailPageActivity.this,
                                                        chatRoom.getId(), serverName);

                                        // Inform the others in the group
                                        Stanza changeName = new Message(JidUtils.toJid(roomJid),
                                                Message.Type.groupchat);
                                        // Each outgoing stanza gets a fresh packet id from
                                        // Messaging.
                                        changeName.setStanzaId(Messaging.getInstance().generateStanzaId(FrsipGroupDetailPageActivity.this));
                                        changeName.addExtension(new TitlePacketExtension(chatRoom.getName()));

                                        String context = DomainManager.getLocalServerName
                                                (FrsipGroupDetailPageActivity.this);
                                        // The cross-site extension is added only when a local
                                        // server name is configured; an empty name means the
                                        // stanza carries only the title.
                                        if (!context.isEmpty()) {
                                            changeName.addExtension(new CrossSitePacketExtension(context));
                                        }

                                        // Sent through the room's multi-user chat, which
                                        // getMultiUserChat may return as null when there is no
                                        // connection.
                                        XmppConnectionUtils.getInstance(FrsipGroupDetailPageActivity.this)
                                                .sendStanza(changeName, getMultiUserChat());

                                        MessageRepository db = MessageRepository
                                                .getInstance(FrsipGroupDetailPageActivity.this);
                                        // Saves chatRoom with the new name; checkGroupNameChange
                                        // relies on pendingGroupName, set above, if this write
                                        // does not stick.
                                        db.updateGroup(chatRoom);

                                        Toast.makeText(FrsipGroupDetailPageActivity.this,
                                                getString(R.string.name_update_notify),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        // The server refused the rename, so the name on this
                                        // screen's copy goes back to what it was before the
                                        // request.
                                        chatRoom.setName(oldName);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        new MessagingRequest.ErrorListener(FrsipGroupDetailPageActivity.this,
                                requestType) {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);

                                NetworkResponse response = error.networkResponse;
                                Logger.log("Changing group name unsuccessful. reason " +
                                        error.getMessage());
                                // A network or HTTP failure also restores the old name on
                                // chatRoom; pendingGroupName is left unchanged.
                                chatRoom.setName(oldName);

                            }
                        }
                );
                Messaging.getInstance().getRequestQueue().add(request);

                emojiconFrame.setVisibility(View.GONE);
            }
        });

        editGroupNameView = findViewById(R.id.edit_group_name);
        editGroupNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cross-site rooms cannot be renamed from here, so edit mode is never entered for
                // them.
                if (chatRoom.isCrosssite(FrsipGroupDetailPageActivity.this)){
                    Toast.makeText(FrsipGroupDetailPageActivity.this, R.string.cannot_do_this_action_for_remote_groupchat, Toast.LENGTH_SHORT).show();
                    return;
                }
                saveGroupNameView.setVisibility(View.VISIBLE);
                emoticonShowView.setVisibility(View.VISIBLE);
                editGroupNameView.setVisibility(View.GONE);
                groupNameEditText.setEnabled(true);
                groupNameEditText.requestFocus();
                // The field is enabled and focused before the keyboard is requested, so the
                // keyboard attaches to it.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(groupNameEditText, InputMethodManager.SHOW_IMPLICIT);
                if(!isTablet()){
                    groupAvatarView.setVisibility(View.GONE);
                }
            }
        });

        // The edit listeners above are already set. When the room is not stored, the screen
        // closes before anything reads chatRoom.
        if (chatRoom == null) {
            finish();
            return;
        }

        // A copy, so that moving the current user to the front leaves getRoomMembers() in its
        // original order.
        members = new ArrayList<ParticipantUser>(getRoomMembers());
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
        groupNameEditText.setText(chatRoom.getName());
        occupantsList = (ListView) findViewById(R.id.groupOccupants);
        occupantsList.setDivider(null);
        occupantsList.setOnItemClickListener(this);

        // In public rooms the list is hidden from non-admins; nothing else in this class changes
        // that visibility. The participant count label is written only for non-public rooms.
        if (chatRoom != null && chatRoom.getType() == GroupType.PUBLIC.ordinal()
                && !this.isAdmin) {
            occupantsList.setVisibility(View.GONE);
        } else {
            if (chatRoom != null) {
                if (chatRoom.getType() != GroupType.PUBLIC.ordinal()) {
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

        // Its visibility is decided in onResume from canInvite and membership, not here.
        inviteButton = findViewById(R.id.buttonTwo);
        inviteButton.setOnClickListener(inviteClickListener);

        // Created here and kept in a field so the leave receiver can show it later.
        leaveFailedToast = Toast.makeText(this, "Failed to leave room",
                Toast.LENGTH_SHORT);

        notificationLayout = (RelativeLayout) findViewById(R.id.rlNotification);
        notificationSwitch = (SwitchCompat) findViewById(R.id.scNotification);
        // The stored state is applied before the change listener is attached, so loading it does
        // not write it back.
        notificationSwitch.setChecked(Messaging.isNotificationEnabled(this, roomJid, serverName));
        notificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the whole row toggles the switch, which fires the listener below and
                // saves the new state.
                notificationSwitch.toggle();
            }
        });
        // Saves the switch state per room, keyed by roomJid and serverName.
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Messaging.setNotificationEnabled(FrsipGroupDetailPageActivity.this, roomJid, serverName,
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
        // moveSelfToTop put the current user at index 0, so tapping one's own row does nothing.
        if (isCurrentUserInList && position == 0) {
            return;
        }

        // If the room has been deleted meanwhile, the tap is ignored.
        Group chatRoom = MessageRepository.getInstance(this).getGroup(roomJid, serverName);
        if (chatRoom == null) return;
        // The position indexes members, the same list the adapter shows. Example: with [Me, A, B],
        // position 2 selects B.
        ParticipantUser selectedMember = members.get(position);
        String displayName = ((RootApplication) getApplication())
                .getContactName(selectedMember.getUser().getId());

        // cross-site participants are shown with the name of their domain
        if (selectedMember.getUser().isCrosssite(FrsipGroupDetailPageActivity.this)) {
            displayName = selectedMember.getUser().getName(FrsipGroupDetailPageActivity.this);
        }

        showParticipantOptions(selectedMember, displayName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs before the receiver is removed, so a confirmed rename is written back to the
        // database each time the screen leaves the foreground.
        checkGroupNameChange();
        // Pairs with the registration at the end of onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(leaveRoomReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds members, isAdmin and isCurrentUserInList from the stored participants before
        // any visibility choice below; if the room is gone it finishes and chatRoom is null.
        refreshMembers();
        if (chatRoom == null) {
            return;
        }

        if (participantsAdapter != null) {
            participantsAdapter.notifyDataSetChanged();
        }

        boolean shouldShowGroupNameEdit = false;
        boolean shouldShowLeaveButton = false;

        if (chatRoom != null) {
            groupNameEditText.setText(chatRoom.getName());
        }

        // Public rooms are editable only when RoomRegistry lists a room with the same id. The loop
        // variable hides the field, so this.chatRoom is the room being compared.
        if (chatRoom.getType() == GroupType.PUBLIC.ordinal()) {
            if (RoomRegistry.getRooms(FrsipGroupDetailPageActivity.this).size() > 0) {
                for (Group chatRoom : RoomRegistry.getRooms(FrsipGroupDetailPageActivity.this)) {
                    if (chatRoom.getId().equals(this.chatRoom.getId())) {
                        shouldShowGroupNameEdit = true;
                        break;
                    }
                }
            }
        } else if (chatRoom.getType() == GroupType.PRIVATE.ordinal()) {
            // Private rooms can be renamed only by admins.
            shouldShowGroupNameEdit = isAdmin;
        } else if (chatRoom.getType() == GroupType.IM.ordinal()) {
            shouldShowGroupNameEdit = true;
            // In IM rooms anyone may rename, but only admins may invite; isImRoom mirrors
            // canInvite.
            canInvite = isAdmin;
            isImRoom = canInvite;
            // The leave button is shown only for IM rooms whose stored uid has the user as a
            // member.
            shouldShowLeaveButton = MessageRepository.getInstance(this).isMemberOfGroup(
                    chatRoom.getUid());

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

        // The destroy button is hidden on every resume, so destroyGroupListener only runs if
        // something else shows it.
        destroyGroupButton.setVisibility(View.GONE);

        Group c = MessageRepository.getInstance(this).getGroup(roomJid, serverName);

        // These checks override the ones above: if the room is not stored or the current user is
        // not a member, invite, rename, leave and the avatar tap are all turned off.
        if (c == null || !isCurrentUserInList) {
            inviteButton.setVisibility(View.GONE);
            editGroupNameView.setVisibility(View.GONE);
            // The avatar tap is removed rather than disabled. Only onCreate sets this listener, so
            // it stays off for the rest of this instance.
            groupNameLabelOnPressView.setOnClickListener(null);
            leaveGroupButton.setVisibility(View.GONE);
        }

        String jid = chatRoom.getId();

        // Loads the avatar for the group id, with the default group icon in its place.
        AvatarLoader.load(this, groupAvatarView, jid, R.drawable.messaging_icon_04, true);

        // Registered last, after the room is known to exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(leaveRoomReceiver,
                new IntentFilter("com.welsanor.hkbu.broadcast.did.leave.room"));

    }

    public boolean isTablet() {
        // Read from a boolean resource, so the layout qualifiers decide what counts as a tablet.
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Asks the server to remove the member. On success it tells the room, updates the stored room
     * and database, and sends the removed member a direct notice.
     */
    public final void removeMember(final ParticipantUser member) {
        // The room is refetched so the success callback works on the stored group.
        chatRoom = MessageRepository.getInstance(this).getGroup(roomJid, serverName);

        // The server identifies the room by unique_id and the member by their API id.
        HashMap<String, String> additionalData = new HashMap<>();
        additionalData.put("unique_id", chatRoom.getId());
        additionalData.put("username", member.getUser().getIdForApiRequests(this));

        MessagingRequest.MessagingAction requestType = MessagingRequest.MessagingAction.GroupMemberRemove;
        MessagingRequest request = new MessagingRequest(Messaging.getInstance().getRequestQueue(), requestType, null, additionalData,
                new MessagingRequest.ResponseListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);

                        try {
                            if (response.getBoolean("success")) {
                                // Even after the server removed the member, nothing is sent or
                                // stored without a room or a multi-user chat.
                                if (chatRoom == null || getMultiUserChat() == null) {
                                    return;
                                }
                                String jid = DomainManager
                                        .buildServerAddress(FrsipGroupDetailPageActivity.this,
                                                member.getUser().getId(),
                                                member.getUser().getServerName());

                                String roomJid = DomainManager
                                        .buildConferenceAddress(FrsipGroupDetailPageActivity.this,
                                                chatRoom.getId(), serverName);
                                Stanza stanza = new Message(JidUtils.toJid(roomJid),
                                        Message.Type.groupchat);
                                // When domains are in use the kick names the member's server;
                                // otherwise the server part is sent empty.
                                boolean domainSupport = DomainManager
                                        .hasDomains(FrsipGroupDetailPageActivity.this);
                                stanza.addExtension(domainSupport ? new KickPacketExtension(member.getUser().getId(), member.getUser().getServerName())
                                        : new KickPacketExtension(member.getUser().getId(), ""));
                                stanza.setStanzaId(Messaging.getInstance().generateStanzaId(FrsipGroupDetailPageActivity.this));

                                XmppConnectionUtils
                                        .getInstance(FrsipGroupDetailPageActivity.this)
                                        .sendStanza(stanza, getMultiUserChat());

                                // remove member from group
                                List<ParticipantUser> roomMembers = getRoomMembers();
                                for (int i = 0; i < roomMembers.size(); i++) {
                                    ParticipantUser m = roomMembers.get(i);
                                    if (m == null) {
                                        continue;
                                    }

                                    // Matched with equals on the stored list. Null entries are
                                    // skipped, and only the first match is removed.
                                    if (member.equals(m)) {
                                        MessageRepository.getInstance(FrsipGroupDetailPageActivity.this)
                                                .deleteParticipant(m.getParticipant());
                                        break;
                                    }
                                }

                                // remove for other party
                                Stanza message = new Message(JidUtils.toJid(jid),
                                        Message.Type.normal);

                                // The direct notice to the removed member names the room and, with
                                // domains, the room's server.
                                message.addExtension(domainSupport ? new KickedPacketExtension(
                                        chatRoom.getId(), chatRoom.getServerName())
                                        : new KickedPacketExtension(chatRoom.getId(), ""));

                                String context = DomainManager.getLocalServerName
                                        (FrsipGroupDetailPageActivity.this);
                                if (!context.isEmpty()) {
                                    message.addExtension(new CrossSitePacketExtension(context));
                                }
                                message.setStanzaId(Messaging.getInstance().generateStanzaId(FrsipGroupDetailPageActivity.this));

                                // Sent with no multi-user chat because it goes straight to the
                                // member's own address, not to the room.
                                XmppConnectionUtils
                                        .getInstance(FrsipGroupDetailPageActivity.this)
                                        .sendStanza(message, null);

                                // The list is rebuilt only when an adapter already exists.
                                if (participantsAdapter != null) {
                                    refreshMembers();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new MessagingRequest.ErrorListener(this, requestType) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                NetworkResponse response = error.networkResponse;
            }
        });
        Messaging.getInstance().getRequestQueue().add(request);
    }

    /**
     * Asks the server to make the member an admin. On success it tells the room, flags the member
     * in the stored room and saves it.
     */
    public final void makeAdmin(final ParticipantUser member) {
        // Refetched so the request and its callback use the group as stored now.
        chatRoom = MessageRepository.getInstance(this).getGroup(roomJid, serverName);

        HashMap<String, String> additionalData = new HashMap<>();
        additionalData.put("unique_id", chatRoom.getId());
        // Unlike removeMember, the member is sent by plain id here.
        additionalData.put("username", member.getUser().getId());

        MessagingRequest.MessagingAction requestType = MessagingRequest.MessagingAction.GroupMemberToAdmin;
        MessagingRequest request = new MessagingRequest(Messaging.getInstance().getRequestQueue(), requestType, null, additionalData,
                new MessagingRequest.ResponseListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);

                        try {
                            if (response.getBoolean("success")) {
                                // The promotion succeeded on the server, but without a room, a
                                // multi-user chat or a member list no notice is sent and nothing
                                // is stored.
                                if (chatRoom == null
                                        || getMultiUserChat() == null ||
                                        members == null) {
                                    Logger.error("ChatRoom does not have MUC");
                                    return;
                                }

                                String roomJid = DomainManager
                                        .buildConferenceAddress(FrsipGroupDetailPageActivity.this,
                                                chatRoom.getId(), serverName);

                                Stanza stanza = new Message(JidUtils.toJid(roomJid),
                                        Message.Type.groupchat);
                                // The UPDATE_GROUP command carries no payload; it only tells room
                                // members the group changed.
                                stanza.addExtension(new CommandExtension(
                                        CommandExtension.CommandType.UPDATE_GROUP, null));

                                XmppConnectionUtils
                                        .getInstance(
                                                FrsipGroupDetailPageActivity.this)
                                        .sendStanza(stanza, getMultiUserChat());


                                // Only the stored member is flagged. The members copy picks up the
                                // change when refreshMembers rebuilds it.
                                List<ParticipantUser> roomMembers = getRoomMembers();
                                for (int i = 0; i < roomMembers.size(); i++) {
                                    if (roomMembers.get(i).equals(member)) {
                                        roomMembers.get(i).getParticipant().setAdmin(true);
                                        MessageRepository
                                                .getInstance(
                                                        FrsipGroupDetailPageActivity.this)
                                                .updateParticipant(roomMembers.get(i).getParticipant());
                                        break;
                                    }
                                }

                                // refreshMembers rereads the participants, so the promoted
                                // member's new admin flag reaches the list.
                                if (participantsAdapter != null) {
                                    refreshMembers();
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new MessagingRequest.ErrorListener(this, requestType) {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                NetworkResponse response = error.networkResponse;
            }
        });
        Messaging.getInstance().getRequestQueue().add(request);
    }

    /**
     * Rereads the group, copies its participants into a new members list, reorders it and gives
     * the list view a fresh adapter. Both onResume and the success callbacks use it.
     */
    public void refreshMembers() {
        this.chatRoom = MessageRepository.getInstance(this).getGroup(roomJid, serverName);

        if (this.chatRoom == null) {
            // The room is no longer stored: nothing is left to show.
            finish();
            return;
        }

        // A fresh copy each time; the old list and adapter are replaced, not edited.
        members = new ArrayList<ParticipantUser>(getRoomMembers());
        if (this.chatRoom.getType() != GroupType.PUBLIC.ordinal()) {
            participantsLabel.setText(getString(R.string.group_participants)
                    + " (" + members.size() + ")");
        }

        // Runs after the count is written; reordering does not change the size.
        moveSelfToTop();

        // A new adapter is needed because members now refers to a new list.
        participantsAdapter = new ParticipantsAdapter(this, members);
        occupantsList.setAdapter(participantsAdapter);
    }

    /**
     * Shows a dialog of actions for the tapped member. The item index picks the action, whichever
     * array is shown: 0 view details, 1 remove, 2 make admin.
     */
    public final void showParticipantOptions(final ParticipantUser member,
                                        final String displayName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int dialogArray = R.array.participant_info;
        // An admin tapping another admin gets the no-admin array, any other admin gets the admin
        // array, and non-admins get participant_info.
        if (isAdmin && member.getParticipant().isAdmin()) {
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
                                        if (member.getUser().isCrosssite(FrsipGroupDetailPageActivity.this)) {
                                            Toast.makeText(FrsipGroupDetailPageActivity.this,
                                                    R.string.view_crosssite_contact_info_not_allowed,
                                                    Toast.LENGTH_SHORT).show();

                                        } else {
                                            // Opens the one-to-one detail screen with the member's
                                            // full jid as the extra.
                                            Intent i = new Intent(
                                                    FrsipGroupDetailPageActivity.this,
                                                    getOneToOneDetailClass());
                                            i.putExtra(
                                                    "com.welsanor.messaging.application.MessagingApplication.JID",
                                                    member.getUser().getJid(FrsipGroupDetailPageActivity.this));
                                            startActivity(i);
                                        }

                                        break;

                                    case 1:
                                        // Removal goes straight to the server; no confirmation is
                                        // asked here.
                                        removeMember(member);

                                        break;

                                    case 2:
                                        // cross-site users cannot be
                                        // promoted to admin
                                        if (member.getUser().isCrosssite(FrsipGroupDetailPageActivity.this)) {
                                            Toast.makeText(
                                                    FrsipGroupDetailPageActivity.this,
                                                    R.string.cannot_do_this_action_for_remote_groupchat,
                                                    Toast.LENGTH_SHORT).show();

                                        } else {
                                            // Cross-site members were refused above, so only local
                                            // members reach the server request.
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
     * Acts only when a rename was confirmed in this session. If the database still
     * disagrees with the confirmed name, chatRoom is given that name and saved.
     */
    public final void checkGroupNameChange() {
        // Called from onPause. pendingGroupName is non-empty only after a server-confirmed rename
        // during this screen's life.
        Logger.log("No change group name happened");
        if (pendingGroupName.isEmpty()) {
            return;
        }
        Logger.log("change group name happened");
        Group roomFromCache = MessageRepository.getInstance(this).getGroup(roomJid, serverName);
        Group roomFromDatabase = MessageRepository.getInstance(this).getGroup(roomJid, serverName);

        // Example: pending "Team 2" and stored "Team 2" means nothing to do. A stored "Team" leads
        // chatRoom to be renamed "Team 2" and saved.
        if (roomFromCache.getName().equals(pendingGroupName) && roomFromDatabase.getName().equals(pendingGroupName)) {
            Logger.log("Group name was already successfully updated. No need to do anything");
            return;
        } else {
            Logger.log("Group name wasn't updated successfully..... same with cache? "
                    + roomFromCache.getName().equals(pendingGroupName) + ", same with DB? " + roomFromDatabase.getName().equals(pendingGroupName));
        }

        // name was not updated or not updated in DB
        chatRoom.setName(pendingGroupName);
        MessageRepository.getInstance(this).updateGroup(chatRoom);
    }

    /**
     * Asks GroupMembership to leave; the outcome comes back through leaveRoomReceiver, which
     * closes the screen or shows the failure toast.
     */
    public OnClickListener leaveGroupListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            GroupMembership.leave(
                    FrsipGroupDetailPageActivity.this, chatRoom.getId(), chatRoom.getServerName());
        }
    };

    /**
     * Hands the room to DestroyGroupTask on the thread pool, passing this activity twice as its
     * arguments.
     */
    public OnClickListener destroyGroupListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            new DestroyGroupTask(FrsipGroupDetailPageActivity.this, chatRoom,
                    FrsipGroupDetailPageActivity.this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * The group is deleted only after the user confirms; cancel just closes the dialog.
     */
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
                                    // Order: the user's other devices are told first, then the
                                    // conversation is removed from the database, and only then
                                    // does the screen close with the shared result code.
                                    Messaging.onGroupDeleted(FrsipGroupDetailPageActivity.this,
                                            chatRoom.getId(), chatRoom.getServerName());
                                    MessageRepository.getInstance(FrsipGroupDetailPageActivity.this)
                                            .deleteGroupConversation(chatRoom.getUid());
                                    setResult(133123);
                                    finish();
                                }
                            });
            builder.create().show();
        }
    };

    /**
     * Changing the avatar is refused for cross-site rooms. Otherwise the image options dialog
     * opens only after detailsFragment reports the permission granted; a denial does nothing.
     */
    public OnClickListener groupNameLabelClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (chatRoom.isCrosssite(FrsipGroupDetailPageActivity.this)){
                Toast.makeText(FrsipGroupDetailPageActivity.this, R.string.cannot_do_this_action_for_remote_groupchat, Toast.LENGTH_SHORT).show();
                return;
            }
            detailsFragment.requestPermission(1, new TransferTabListener.TransferTabCallback() {
                @Override
                public void onPermissionGranted() {
                    new AlertDialog.Builder(FrsipGroupDetailPageActivity.this)
                            .setItems(getResources().getStringArray(R.array.image_options), imageOptionsListener)
                            .create()
                            .show();
                }

                @Override
                public void onPermissionDenied() {

                }
            });
        }
    };

    /**
     * The first option (index 0) uses request code 294, and any other uses 291. These are the
     * codes onActivityResult passes back to imageSender.
     */
    public DialogInterface.OnClickListener imageOptionsListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            int intent = which != 0 ? 291 : 294;
            // A new manager per choice, saving into the shared image directory; imageCallback is
            // set as its listener before choose is called.
            imageSender = new ImageChooserManager(FrsipGroupDetailPageActivity.this, intent,
                    ImageFileDirectory.imageDirectory().getPath(), false, false);
            imageSender.setImageChooserListener(imageCallback);
            try {
                imageSender.choose();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the chosen image from imageSender and starts the avatar upload; errors are only
     * logged.
     */
    public ImageChooserListener imageCallback = new ImageChooserListener() {
        @Override
        public void onError(String error) {
            Logger.error("Error: " + error);
        }

        @Override
        public void onImageChosen(final ChosenImage imageFile) {
            // The upload task is created and started on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ImageUploadTask(FrsipGroupDetailPageActivity.this, imageFile,
                            "image/jpeg", chatRoom).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    };

    /**
     * The room's members as stored, or none without a room.
     */
    public List<ParticipantUser> getRoomMembers() {
        return chatRoom == null ? new ArrayList<ParticipantUser>()
                : MessageRepository.getInstance(this).getParticipants(chatRoom.getUid());
    }

    /**
     * The room's multi-user chat on the current connection; null without one.
     */
    public MultiUserChat getMultiUserChat() {
        // The connection is fetched on every call, so a reconnect is picked up without using
        // xmppConnection.
        XMPPConnection connection = XmppConnectionUtils.getInstance(this).getConnection();
        if (connection == null || chatRoom == null) {
            return null;
        }
        // Smack keeps one manager per connection, and the room is addressed by its id with domain.
        return MultiUserChatManager.getInstanceFor(connection)
                .getMultiUserChat(JidUtils.toEntityBareJid(chatRoom.getIdWithDomain(this)));
    }

    /**
     * Sets the avatar shown on screen; it touches a view, so it must run on the UI thread.
     */
    public void setGroupAvatar(Bitmap bitmap){
        groupAvatarView.setImageBitmap(bitmap);
    }
}

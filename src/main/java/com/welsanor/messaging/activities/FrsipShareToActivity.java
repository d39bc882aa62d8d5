/*
 * Accepts files shared from other apps, or a list of file paths, or a message to forward, and
 * shows a conversation list to pick the target. In forward mode, onCreate reads the message id and
 * shows the list at once. In share mode it collects the files, then checks the network, the
 * messaging service, the sign-in state and the messaging setting. Depending on those checks it
 * sends the user to sign-in with the file paths, shows an error dialog that finishes the activity,
 * resets the session, or shows the list. On share paths that do not redirect, a local broadcast
 * receiver shows the list once a chat log fetch is announced, and onDestroy unregisters it.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.network.NetworkManager;
import com.welsanor.messaging.R;
import com.welsanor.messaging.application.MessagingApplication;
import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.v2.conversation.list.ConversationListFragment;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;
import unnamed.ImageFileDirectory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.AppSettings;
import unnamed.Logger;

public class FrsipShareToActivity extends AppCompatActivity {
    public static final String TAG = "FrsipShareToActivity";
    /**
     * Filesystem paths in arrival order, filled only through addFile; duplicates are kept.
     */
    public ArrayList<String> sharedFiles = new ArrayList<>();
    public boolean forwardMode = false;
    /**
     * Stays an empty string in share mode; in forward mode it becomes whatever the extra holds.
     */
    public String forwardMessageId = "";

    /**
     * Created only on the share path that does not redirect to sign-in.
     */
    public MessageFetchResultReceiver receiver;

    public final void addFileFromUri(Uri uri) {
        // The content Uri is turned into a file path first, and that path is stored as returned.
        addFile(ImageFileDirectory.getFilePath(this, uri));
    }

    public final void addFile(String path) {
        sharedFiles.add(path);
        Logger.debug(path);
    }

    public ArrayList<String> getSharedFiles() {
        return sharedFiles;
    }

    public String getForwardMessageId() {
        return forwardMessageId;
    }

    public Class<? extends Activity> getSignInActivityClass() {
        // Needs the application object to be a FrsipApplication, otherwise the cast throws.
        return ((FrsipApplication) getApplication()).getLoginActivityClass();
    }

    public int getPrimaryColorRes() {
        return R.color.colorPrimaryDark;
    }

    /**
     * When the intent has a MIME type, only EXTRA_STREAM is read and "filesToBeShared" is ignored;
     * other actions with a type add nothing and show no error. Without a type, the path list is
     * used. If neither is present, the error dialog ends the activity.
     */
    public final void collectSharedFiles() {
        String type = getIntent().getType();
        ArrayList<String> filesToBeShared = getIntent().getStringArrayListExtra("filesToBeShared");

        if (type != null) {
            if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
                // ACTION_SEND carries a single Uri in EXTRA_STREAM.
                addFileFromUri((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                // ACTION_SEND_MULTIPLE carries a list; a missing list adds nothing.
                ArrayList<Uri> fileUris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (fileUris != null) {
                    for (Uri uri : fileUris) {
                        addFileFromUri(uri);
                    }
                }
            }
        } else if (filesToBeShared != null) {
            for (String path : filesToBeShared) {
                addFile(path);
            }
        } else {
            showErrorDialog(getString(R.string.share_to_file_corrupted));
        }
    }

    public boolean isForwardMode() {
        return forwardMode;
    }

    public boolean isNetworkAvailable() {
        // Any connection type other than 0 counts as available.
        return NetworkManager.getConnectionType(this) != 0;
    }

    public boolean isSignedIn() {
        // Signed-in state is read from the autostart-enabled setting.
        return AppSettings.isAutostartEnabled(this);
    }

    /**
     * Adds the list only when the container does not already hold a ConversationListFragment, so
     * repeated calls from forward mode, onCreate and the receiver do not stack copies.
     */
    public void showChatList() {
        int frameLayoutId = R.id.frameLayout;
        Fragment fragment = getSupportFragmentManager().findFragmentById(frameLayoutId);
        if (!(fragment instanceof ConversationListFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(frameLayoutId, new ConversationListFragment(), TAG)
                    .commit();
        }
    }


    /**
     * Not cancelable, so the only way out is OK, which finishes the activity; every error shown
     * here therefore ends the share.
     */
    public void showErrorDialog(String message) {
        AlertDialog dlgAlert = new AlertDialog.Builder(this).create();
        dlgAlert.setCancelable(false);
        dlgAlert.setMessage(message);
        dlgAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (dialog, which) -> {
            finish();
            dialog.dismiss();
        });

        dlgAlert.show();
    }

    public void reconnectService() {
        ((FrsipApplication) getApplication()).clearSession();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra means share mode.
        forwardMode = getIntent().getBooleanExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MESSAGE", false);

        if (forwardMode) {
            Logger.debug("Forward message");
            setContentView(R.layout.activity_share_to);
            forwardMessageId = getIntent().getStringExtra("com.welsanor.messaging.activities.FrsipShareToActivity.FORWARD_MSG_ID");
            showChatList();

        } else {
            Logger.debug("Share message");
            ((FrsipApplication) getApplication()).clearSession();
            Logger.debug("onCreate() getIntent().getAction() = " + getIntent().getAction() + ", getIntent().getType() = " + getIntent().getType());

            ((FrsipApplication) getApplication()).clearSession();
            // True when the service is absent, or present but without a current chat. For example,
            // a running service with no current chat gives true, the same as no service.
            boolean serviceNull = ((MessagingApplication) getApplication()).getMessagingService() == null ||
                    ((MessagingApplication) getApplication()).getMessagingService() != null &&
                            Messaging.getInstance().getCurrentChat() == null;

            // No network and no usable messaging service
            boolean notConnected = !isNetworkAvailable() && serviceNull;
            boolean isMessagingEnabled = AppSettings.isMessagingEnabled(this);
            // Files are collected before the branch, so their paths can be handed to the sign-in
            // activity.
            collectSharedFiles();

            // Redirects only when connected and not signed in; when offline with no usable
            // service, the error branch runs even if signed out.
            if (!notConnected && !isSignedIn()) {
                Logger.debug("not signed in and filesToBeShared = " + getSharedFiles().size());
                Intent intent = new Intent(this, getSignInActivityClass());
                intent.setAction(getIntent().getAction());
                // Uses the same "filesToBeShared" key that collectSharedFiles reads when an intent
                // has no MIME type.
                intent.putExtra("filesToBeShared", getSharedFiles());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            } else {
                setContentView(R.layout.activity_share_to);

                // Registered before the branches below, so the reconnect path can still show the
                // list once a fetch broadcast arrives.
                receiver = new MessageFetchResultReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                        new IntentFilter("com.welsanor.messaging.chat.log.did.fetch"));

                // Checked in this order: messaging disabled, then offline without a service, then
                // service unusable, then ready. For example, with messaging disabled and the
                // network down, only not_supported is shown.
                if (!isMessagingEnabled) {
                    Logger.debug("not connected and service is null");
                    showErrorDialog(
                            getString(R.string.not_supported));
                } else if (notConnected) {
                    Logger.debug("not connected and service is null");
                    showErrorDialog(
                            getString(R.string.network_error));
                } else if (serviceNull) {
                    Logger.debug("only sevice is null");
                    // No list is shown here; it appears only if the fetch broadcast later reaches
                    // the receiver.
                    reconnectService();
                } else {
                    Logger.debug("connected and service is not null");
                    // After recreation the fragment manager restores the list, so it is added only
                    // on a fresh start.
                    if (savedInstanceState == null) {
                        showChatList();
                    }
                }
            }
        }

        // Runs on every path, including forward mode and the sign-in redirect.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, getPrimaryColorRes()));
    }

    /**
     * Inner class, so onReceive calls showChatList on the owning activity.
     */
    public class MessageFetchResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {

                String action = intent.getAction();
                // Guards against other actions even though the filter registers only this one.
                if (action.equals("com.welsanor.messaging.chat.log.did.fetch")) {
                    Logger.debug("MessageFetchResultReceiver showChatListFragment()");
                    showChatList();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            // Ignored: the receiver is only registered on some paths.
        }
    }
}

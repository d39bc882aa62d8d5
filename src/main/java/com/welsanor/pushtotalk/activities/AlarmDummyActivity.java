/*
 * Shows a full-screen screen that either presents a non-cancellable announcement dialog or, for an
 * alarm, binds to the push-to-talk service and reports the alarm to it. onCreate reads a boolean
 * intent extra to pick the path: an announcement shows the dialog and returns before any binding,
 * while an alarm binds the service and, once connected, attaches this activity and calls
 * onAlarmTriggered. The acknowledge button sends a network acknowledgement under a partial wake
 * lock and finishes the activity on success. onStop stores the dialog's id, title and message in
 * settings while it is still showing and clears them otherwise.
 */
package com.welsanor.pushtotalk.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.welsanor.call.CallActions;
import com.welsanor.frsiplibrary.network.NetworkClient;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.pushtotalk.services.PushToTalkService;

import welsanor.com.root.R;

import org.json.JSONObject;

import unnamed.AnnouncementNotifier;
import unnamed.AppSettings;
import unnamed.ContactPickerFragment;
import unnamed.Logger;
import unnamed.PermissionUtils;

public class AlarmDummyActivity extends AppCompatActivity {
    public ContactPickerFragment pushFragment;
    public PushToTalkService pushService;
    public boolean isAnnouncement;
    public Handler handler = new Handler();
    public PushServiceConnection serviceConnection = new PushServiceConnection();

    public String title = "";
    public String announcementId = "";
    public String message = "";
    public AlertDialog dialog;

    /**
     * Looks the fragment up by its tag first, so an activity recreated by the system reuses the
     * restored fragment instead of adding a second copy; a new one is added with no container
     * view.
     */
    private void addFragmentIfAbsent() {
        pushFragment = (ContactPickerFragment) getSupportFragmentManager().findFragmentByTag(ContactPickerFragment.getFragmentTag());
        if (pushFragment == null) {
            pushFragment = ContactPickerFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(pushFragment, ContactPickerFragment.getFragmentTag()).commit();
        }
    }

    // adds an ongoing broadcast dialog to the view
    public void showBroadcastDialog(final Activity activity) {
        Logger.debug("addBroadcastView");
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.AlertDialogCustom);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_broadcast_alert);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.acknowledge),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1,
                                        int which) {
                        // Blanks the stored id, message and title before the network call, so
                        // these settings no longer describe a pending dialog even if the
                        // acknowledgement later fails.
                        AppSettings.setBroadcastAlertDialogId(activity, "");
                        AppSettings.setBroadcastAlertDialogMsg(activity, "");
                        AppSettings.setBroadcastAlertDialogTitle(activity, "");
                        AnnouncementNotifier.INSTANCE.cancel();
                        acknowledgeAnnouncement(activity);
                    }
                });
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // acknowledge announcement. once acknowledged remove dialog
    public void acknowledgeAnnouncement(final Activity activity) {
        // The partial wake lock keeps the CPU awake until the network callback runs; onFailure and
        // onSuccess each release it once, pairing the single acquire.
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SubscriptionWakeLock");
        wakeLock.acquire();

        String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        NetworkClient.acknowledgeAnnouncement(this, Profile.getUsername(this), announcementId, androidId, new NetworkClient.ResponseCallback() {
            @Override
            public void onFailure() {
                wakeLock.release();
            }

            @Override
            public void onSuccess(JSONObject response) {
                CallActions.notifyEvent(getApplicationContext(), "X-frSIP-Announcement", null);
                wakeLock.release();
                // Lowers the stored count by one per successful acknowledgement, e.g. 3 becomes 2.
                Profile.setAnnouncementCount(getApplicationContext(), Profile.getAnnouncementCount(getApplicationContext()) - 1);
                // Finishing happens only on success; after a failure the activity stays open.
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is ignored whenever PermissionUtils.check returns true.
        if (!PermissionUtils.check(this)) super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionUtils.check(this)) addFragmentIfAbsent();

        // These flags turn the screen on, show the window over the lock screen, keep it lit and
        // dismiss the keyguard, so the screen is visible on a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_alarm_dummy);

        if (!PermissionUtils.check(this) && pushFragment != null) {
            // Posting defers the request until after onCreate returns; the fragment transaction
            // above is committed asynchronously, so the fragment may not be attached yet at this
            // point.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pushFragment.requestPermission(6, null);
                }
            });
        }

        isAnnouncement = getIntent().getBooleanExtra(
                "com.welsanor.broadcast.announcement", false);
        if (isAnnouncement) {
            Logger.debug("isAnnouncement is true");
            announcementId = getIntent().getStringExtra("announcementId");
            message = getIntent().getStringExtra("message");
            title = getIntent().getStringExtra("title");
            showBroadcastDialog(this);
            // Returning here skips the service binding, which is why onDestroy unbinds only when
            // this is not an announcement.
            return;
        }
        if (pushService == null) {
            // BIND_AUTO_CREATE creates the service if it is not running; the attach and alarm
            // calls happen later in onServiceConnected, once the binder arrives.
            bindService(new Intent(this, PushToTalkService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            if (!isAnnouncement) {
                pushService.attachActivity(this);
            }
            pushService.onAlarmTriggered();
        }
    }

    @Override
    public void onStop() {
        // When the stop happens while the dialog is still open, for example the user leaves the
        // app, its contents are kept in settings so they outlive this activity.
        if (dialog != null && dialog.isShowing()) {
            // save dialog if user exits app
            Logger.info("Saving Dialog");
            AppSettings.setBroadcastAlertDialogId(this, announcementId);
            AppSettings.setBroadcastAlertDialogMsg(this, message);
            AppSettings.setBroadcastAlertDialogTitle(this, title);

        } else {
            AppSettings.setBroadcastAlertDialogId(this, "");
            AppSettings.setBroadcastAlertDialogMsg(this, "");
            AppSettings.setBroadcastAlertDialogTitle(this, "");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Only the alarm screen binds the push-to-talk service; an announcement does not.
        if (!isAnnouncement) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    public class PushServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the binder to be the service's LocalBinder, which holds only when
            // the service runs in this process.
            pushService = ((PushToTalkService.LocalBinder) service).getService();

            if (!isAnnouncement) {
                pushService.attachActivity(AlarmDummyActivity.this);
            }
            pushService.onAlarmTriggered();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping the reference on disconnect stops later code from calling a service that is
            // gone.
            pushService = null;
        }
    }
}

/*
 * Runs SIP calls through the Linphone engine as a foreground service. Every start first goes to
 * the foreground with the call notification. It then places the dialer's outgoing call, or, for a
 * start with no action, opens the screen for an incoming call while the app is up. The engine
 * reports state changes through onCallStateChanged2, which updates the notification and the
 * floating view, or stops the service once getShownCall finds no call. getShownCall alone decides
 * which call the notification, the floating view and their tap targets describe, and stopWhenIdle
 * resets the only state, the foreground flag and overlayView.
 */
package com.welsanor.call.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;
import com.welsanor.call.FrsipCallScreenActivity;
import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.Core;

import java.util.List;

import unnamed.AppSettings;
import unnamed.Logger;

/**
 * Keeps the app in the foreground while a call exists: places the calls the dialer asks for,
 * shows the ongoing call's notification (and opens the call screen for it), and while the call
 * screen is away, a small floating view of the call over other apps. Stops itself when the last
 * call is gone. Call screens bind to it.
 */
public class FrsipCallService extends Service implements LinphoneListener.CallStateListener {

    /**
     * Keys of the dialer's start intent. placeOutgoingCall reads them, and only EXTRA_NUMBER is
     * required; the others fall back to null, "", or false.
     */
    public static final String ACTION_OUTGOING_CALL = "com.welsanor.call.service.FrsipCallService.OUTGOING_CALL";
    public static final String EXTRA_NUMBER = "com.welsanor.call.service.FrsipCallService.OUTGOING_CALL_NUMBER";
    public static final String EXTRA_VIDEO = "com.welsanor.call.service.FrsipCallService.IS_VIDEO_CALL";
    public static final String EXTRA_DISPLAY_NAME = "com.welsanor.call.service.FrsipCallService.DISPLAY_NAME";
    public static final String EXTRA_BACKGROUND = "com.welsanor.call.service.FrsipCallService.BACKGROUND";
    public static final String EXTRA_SERVER = "com.welsanor.call.service.FrsipCallService.SERVER";

    public static final String CHANNEL_ID = "com.welsanor.call.service.FrsipCallService.CALLS";
    /**
     * The same id is given to startForeground and to notify, so refreshNotification replaces the
     * foreground notification in place instead of posting a second one.
     */
    public static final int NOTIFICATION_ID = 1001;

    private final IBinder binder = new LocalBinder();
    /**
     * True from goForeground until stopWhenIdle; refreshNotification posts only while it is true,
     * so no call notification reappears after the service has left the foreground.
     */
    private boolean foreground;
    /**
     * Non-null exactly while the floating view is attached to the WindowManager; removeCallView
     * detaches it and clears this, so the next showCallOverlay inflates a fresh one.
     */
    private View overlayView;

    /**
     * Hands the bound screen this service.
     */
    public class LocalBinder extends Binder {
        public FrsipCallService getService() {
            return FrsipCallService.this;
        }
    }

    /**
     * The call screen the notification and the floating view open; this app's subclass names its
     * own.
     */
    public Class<? extends FrsipCallScreenActivity> getCallScreenActivityClass() {
        return CallManager.getInstance().getCallScreenClass();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here and removed in onDestroy, so state changes reach the service for its
        // whole life and not after it.
        LinphoneManager.addListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Started for an outgoing call (the dialer's extras), or with no action when the engine has a
     * new incoming or outgoing call. Either way the service goes to the foreground first, as a
     * service started with startForegroundService must.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before anything else, even when the service is about to stop for lack of a call, so
        // the foreground requirement is met on every start.
        goForeground();
        if (intent != null && ACTION_OUTGOING_CALL.equals(intent.getAction())) {
            placeOutgoingCall(intent);
        } else {
            Call call = getShownCall();
            if (call == null) {
                // Started with no call left, for example after the call already ended, so the
                // service leaves at once.
                stopWhenIdle();
            } else if (call.getState() == Call.State.IncomingReceived && AppSettings.isAppStarted()) {
                // The app is in front: the screen opens at once instead of through the notification.
                openCallScreen(true, false);
            }
        }
        // Not sticky: if the process is killed the system does not restart the service with a null
        // intent; the next call starts it again.
        return START_NOT_STICKY;
    }

    public final void placeOutgoingCall(Intent intent) {
        final String number = intent.getStringExtra(EXTRA_NUMBER);
        final String displayName = intent.getStringExtra(EXTRA_DISPLAY_NAME);
        // A missing server becomes "", so the SipInputSource below never hands the engine a null
        // server.
        final String server = intent.getStringExtra(EXTRA_SERVER) != null ? intent.getStringExtra(EXTRA_SERVER) : "";
        final boolean video = intent.getBooleanExtra(EXTRA_VIDEO, false);
        boolean background = intent.getBooleanExtra(EXTRA_BACKGROUND, false);
        LinphoneManager manager = LinphoneManager.getInstance();
        // Nothing is placed without a number or a running engine. The service stops only if no
        // other call is shown, so a failed second call leaves an ongoing call's notification in
        // place.
        if (number == null || number.isEmpty() || manager == null) {
            Logger.warn("No call placed: number %s, engine %s", number, manager);
            if (getShownCall() == null) {
                stopWhenIdle();
            }
            return;
        }
        // The anonymous source only returns the values captured above; the boolean result says
        // whether the engine accepted the call.
        boolean placed = manager.placeSipCall(new LinphoneManager.SipInputSource() {
            @Override
            public String getDisplayedName() {
                return displayName;
            }

            @Override
            public String getServer() {
                return server;
            }

            @Override
            public CharSequence getText() {
                return number;
            }
        }, video);
        Logger.info("Outgoing call to %s placed: %b", number, placed);
        if (!placed) {
            if (getShownCall() == null) {
                stopWhenIdle();
            }
            return;
        }
        // The new outgoing call is now the shown call, so the notification switches to its name
        // and the "calling" text.
        refreshNotification();
        // With EXTRA_BACKGROUND the call proceeds with only the notification; otherwise the call
        // screen opens as an outgoing call.
        if (!background) {
            openCallScreen(false, video);
        }
    }

    public final void openCallScreen(boolean incoming, boolean video) {
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        startActivity(callScreenIntent(incoming, video).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private Intent callScreenIntent(boolean incoming, boolean video) {
        return new Intent(this, getCallScreenActivityClass())
                .putExtra(FrsipCallScreenActivity.EXTRA_INCOMING, incoming)
                .putExtra(FrsipCallScreenActivity.EXTRA_VIDEO_ENABLED, video);
    }

    /**
     * The call the notification is about: the current one, else the first not ended.
     */
    public final Call getShownCall() {
        // With no engine there is no call, which callers treat as idle and stop.
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core == null) {
            return null;
        }
        Call current = core.getCurrentCall();
        if (current != null) {
            return current;
        }
        List<Call> calls = CallActions.getActiveCalls(core);
        return calls.isEmpty() ? null : calls.get(0);
    }

    @Override
    public void onCallStateChanged2(Call call, Call.State state, String message) {
        // Called for every call's change. When the last call has ended, the service stops and the
        // notification and floating view go with it; otherwise both are redrawn for whichever call
        // is now shown.
        if (getShownCall() == null) {
            stopWhenIdle();
            return;
        }
        refreshNotification();
        refreshCallView();
    }

    private void goForeground() {
        Notification notification = buildNotification();
        // From Android Q the phone-call foreground type is passed; older versions take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        foreground = true;
    }

    private void stopWhenIdle() {
        removeCallView();
        if (foreground) {
            // STOP_FOREGROUND_REMOVE also takes the call notification off the screen.
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        stopSelf();
    }

    /**
     * Shows the call's present state (caller, held, duration) in the notification.
     */
    public void refreshNotification() {
        if (foreground) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    public final Notification buildNotification() {
        // Creating the channel on every build is harmless: a second create with the same id makes
        // no new channel and does not change its importance.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.calls_channel),
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Call call = getShownCall();
        boolean incoming = call != null && CallManager.isCallIncoming(call);
        // Request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent and replace its extras on
        // each build, so a tap always opens the screen with the latest incoming flag; video is
        // always false here.
        PendingIntent screen = PendingIntent.getActivity(this, 0, callScreenIntent(incoming, false),
                AppSettings.withImmutableFlag(PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call_notification)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(screen)
                .setContentTitle(call != null ? remoteName(call) : getString(R.string.calls_channel))
                .setContentText(call != null ? getString(getStateText(call)) : "");
        // Only an incoming call gets the full-screen intent, which can raise the call screen over
        // a locked device instead of only posting a heads-up.
        if (incoming) {
            builder.setFullScreenIntent(screen, true);
        }
        // The counter runs only for an active call that is not on hold. A held or ringing call
        // shows its state text with no timer.
        if (call != null && CallManager.isCallActive(call) && !CallManager.isCallOnHold(LinphoneManager.getCoreIfAvailable(), call)) {
            // getDuration is in seconds. At 65 s, when is set 65,000 ms before now, so the
            // chronometer starts at 1:05 and keeps counting.
            builder.setUsesChronometer(true).setWhen(System.currentTimeMillis() - call.getDuration() * 1000L);
        }
        return builder.build();
    }

    private String remoteName(Call call) {
        // The display name comes from CallManager only under a FrsipApplication; any other
        // application shows the remote address's user name.
        return getApplication() instanceof FrsipApplication
                ? CallManager.getRemoteDisplayName((FrsipApplication) getApplication(), call)
                : call.getRemoteAddress().getUsername();
    }

    /**
     * The words for a call's state, as the notification and the call screens show them.
     */
    public static int getStateText(Call call) {
        // The first matching check wins, so a call that is both incoming and something else reads
        // as incoming. A call matching none of them reads as in progress.
        if (CallManager.isCallIncoming(call)) {
            return R.string.call_incoming_state;
        }
        if (CallManager.isOutgoingCallStarting(call)) {
            return R.string.calling;
        }
        if (CallManager.isOutgoingRinging(call)) {
            return R.string.call_ringing_state;
        }
        if (CallManager.isCallEnded(call)) {
            return R.string.call_ended;
        }
        if (call.getState() == Call.State.PausedByRemote) {
            return R.string.call_held_by_remote;
        }
        if (call.getState() == Call.State.Paused || call.getState() == Call.State.Pausing) {
            return R.string.call_on_hold;
        }
        return R.string.call_in_progress;
    }

    /**
     * Shows the floating view of the call over other apps (the call screen went away).
     */
    public void showCallOverlay() {
        showCallOverlay(true);
    }

    /**
     * Shows (or with false, removes) the floating view of the call. It needs the permission to
     * draw over other apps and a call to show.
     */
    public void showCallOverlay(boolean show) {
        Call call = getShownCall();
        // With false, or once no call is left, any floating view is removed.
        if (!show || call == null) {
            removeCallView();
            return;
        }
        // Without the draw-over-apps permission nothing is added or updated, and the call
        // continues with only the notification.
        if (!Settings.canDrawOverlays(this)) {
            return;
        }
        // The view is inflated and attached once; later calls only refresh its text and timer.
        if (overlayView == null) {
            overlayView = LayoutInflater.from(this).inflate(R.layout.call_overlay, null);
            // A tap removes the floating view and reopens the call screen, deciding the incoming
            // flag from the call shown at tap time.
            overlayView.setOnClickListener(view -> {
                removeCallView();
                Call shown = getShownCall();
                openCallScreen(shown != null && CallManager.isCallIncoming(shown), false);
            });
            // TYPE_APPLICATION_OVERLAY is required from Android O, and TYPE_PHONE serves earlier
            // versions. FLAG_NOT_FOCUSABLE leaves keys and input with the app underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // END rather than RIGHT puts it in the top corner on the layout-direction side.
            params.gravity = Gravity.TOP | Gravity.END;
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(overlayView, params);
        }
        refreshCallView();
    }

    private void refreshCallView() {
        Call call = getShownCall();
        // Does nothing when no floating view is shown, so it can run on every state change.
        if (overlayView == null || call == null) {
            return;
        }
        ((TextView) overlayView.findViewById(R.id.tvOverlayName)).setText(remoteName(call));
        Chronometer duration = overlayView.findViewById(R.id.cOverlayDuration);
        if (CallManager.isCallActive(call)) {
            // Chronometer counts from an elapsedRealtime base: a call 30 s long gets a base 30,000
            // ms ago and shows 0:30.
            duration.setBase(SystemClock.elapsedRealtime() - call.getDuration() * 1000L);
            duration.start();
        } else {
            duration.stop();
            // The chronometer is stopped first so its ticking does not overwrite the state text.
            duration.setText(getStateText(call));
        }
    }

    /**
     * Removes the floating view (a call screen is in front again).
     */
    public void removeCallView() {
        if (overlayView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlayView);
            // Cleared so a later showCallOverlay inflates and attaches a new view instead of
            // refreshing a detached one.
            overlayView = null;
        }
    }

    /**
     * A call screen came to the front: it shows the call, the floating view goes.
     */
    public void onActivityResumed() {
        // The floating view goes, and the notification is rebuilt for the call the screen now
        // shows.
        removeCallView();
        refreshNotification();
    }

    @Override
    public void onDestroy() {
        LinphoneManager.removeListener(this);
        // Also removes any floating view still attached, so none stays over other apps after the
        // service ends.
        removeCallView();
        super.onDestroy();
    }
}

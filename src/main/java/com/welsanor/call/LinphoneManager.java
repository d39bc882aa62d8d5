/*
 * Runs the app's one Linphone Core and everything around it. createInstance builds the single
 * manager, copies bundled sounds and config into app storage, then creates, configures and starts
 * the core from preferences (transports, codecs, SIP accounts). destroy stops the core and clears
 * the singleton. For an incoming call, handleRinging picks one of three outputs: a
 * beep-and-vibrate pattern while another call or a phone call is busy, a looping MediaPlayer on
 * one device model, or a Ringtone polled from a background thread. stopRingingSound undoes all
 * three and puts back the volumes saved by saveRingLevels or applyAcuteRingHeader, where -1 marks
 * an empty slot. Static listener lists, the tracked activities, the proximity flag and the telecom
 * account are shared process-wide, and CallEventDispatcher passes core events to one delegate and
 * to the matching registered listeners.
 */
package com.welsanor.call;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.welsanor.call.broadcast.receivers.KeepAliveReceiver;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.linphone.HeadsetActionReceiver;
import org.linphone.core.Account;
import org.linphone.core.Address;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Config;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.LogCollectionState;
import org.linphone.core.LogLevel;
import org.linphone.core.LoggingService;
import org.linphone.core.LoggingServiceListener;
import org.linphone.core.MediaEncryption;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.linphone.core.Transports;
import org.linphone.core.VideoActivationPolicy;
import org.linphone.mediastream.Version;

import unnamed.AppSettings;
import unnamed.CallRateManager;
import unnamed.CallRecord;
import unnamed.CallRecorder;
import unnamed.CallTypes;
import unnamed.CallbackListener;
import unnamed.CodecSupport;
import unnamed.DateFormatter;
import unnamed.DragListener2;
import unnamed.FeatureFlags;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.NotificationHelper;
import unnamed.PermissionUtils;
import unnamed.RingerPolicy;
import unnamed.RingtoneHelper;
import unnamed.SipAccount;
import unnamed.SipHeaderStore;
import unnamed.SpeechAnnouncer;
import unnamed.SpeechCallback;

/**
 * The linphone core helper class. Manages the linphone core.
 */
public final class LinphoneManager {
    /**
     * Shared telecom service handle, assigned by initializeTelecomManager. findPhoneAccount,
     * createPhoneAccount and the telecom call methods all use it, so it stays null unless
     * startCore found the headset call control preference on.
     */
    public static TelecomManager telecomManager;
    /**
     * Self-managed telecom account. isTelecomEnabled reports telecom as on exactly when this is
     * non-null, and disableTelecomManager clears it after unregistering. A failed lookup and a
     * failed creation both leave it null.
     */
    public static PhoneAccount phoneAccount;
    /**
     * Last proximity reading from proximityListener; applyBrightnessToActivities dims every
     * tracked activity while it is true.
     */
    public static boolean proximityNear;
    /**
     * Process-wide manager, set by createInstance and cleared by destroyCore. Many static helpers
     * read it without taking the class lock and return a fixed answer when it is null, so callers
     * must tolerate those defaults.
     */
    public static LinphoneManager instance;
    public static NotificationHelper notificationHelper;
    /**
     * Set by destroy before the core is torn down, so getCoreIfAvailable stops handing out the
     * core. The constructor resets it, so a manager created later is usable again.
     */
    public static boolean destroyed;
    /**
     * Registered listeners in insertion order. addListener skips duplicates, and the dispatcher
     * picks out the ones implementing each callback interface.
     */
    public static List<LinphoneListener> listeners = new ArrayList<>();
    public static List<LinphoneListener.InfoListener> infoListeners = new ArrayList<>();
    public static List<DragListener2> accountListeners = new ArrayList<>();
    /**
     * Activities whose windows follow the proximity sensor; applyBrightnessToActivities dims or
     * restores each one.
     */
    public static Set<Activity> activities = new HashSet<>();
    /**
     * Proximity sensor callback: turns each reading into near or far with isProximityNear, stores
     * it and at once re-applies the dimming to every tracked activity.
     */
    public static SensorEventListener proximityListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // ignore bogus event
            if (event.timestamp == 0L) {
                return;
            }
            // The state is written before brightness is re-applied because
            // applyBrightnessToActivities reads proximityNear instead of taking the reading as an
            // argument.
            LinphoneManager.setProximityNear(LinphoneManager.isProximityNear(event));
            LinphoneManager.applyProximityBrightness();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    public boolean paused;
    public boolean mediaRouted;
    public boolean audioMuted;
    /**
     * The call being rung or announced. startRinging, startHeadsetRinging and the TTS callbacks
     * read it directly, and the first two dereference it with no null check, so it must be set
     * (for example through setCurrentCall) before ringing begins.
     */
    public Call currentCall;
    public MediaPlayer ringtonePlayer;
    public Ringtone ringtone;
    public ToneGenerator toneGenerator;
    public ToneGenerator endCallTone;
    /**
     * Run flag for the beep thread started by startRingingWithVibration. playBeepLoop checks it
     * before each beep, and stopBeepAndVibration clears it to end that loop early.
     */
    public boolean beepActive;
    /**
     * Tracks whether this class holds audio focus. requestAudioFocus asks at most once until
     * resetAudio abandons focus and clears the flag.
     */
    public boolean audioFocusHeld;
    /**
     * Maximum call count to write back into the core. 0 means nothing is pending, and
     * restoreMaxCalls then returns without touching the core.
     */
    public int savedMaxCalls;
    /**
     * True while the telephony call state is not idle, which covers both ringing and off-hook.
     * Written by updateGsmCallState and setSipCallsAllowed, and read through isGsmCallIdle.
     */
    public boolean gsmCallActive;
    public ITelephony telephony;
    /**
     * Volatile because playRingtoneLoop polls it on its own thread while stopRingingSound clears
     * it from another. Once it is false, the loop stops within one 2-second sleep.
     */
    public volatile boolean ringing;
    public Core core;
    /**
     * Non-null only while a player created by startHeadsetRinging exists; isHeadsetRinging reports
     * on it and stopRingingSound releases it.
     */
    public MediaPlayer headsetRingPlayer;
    public boolean gsmRinging;
    public SipInputSource pendingDialInput;
    /**
     * Built in startCore with a repeating vibration pattern. On Android O and later the ringing
     * methods post it with a 1-second delay instead of vibrating directly, so stop paths must both
     * cancel the vibrator and remove this callback from handler.
     */
    public Runnable vibrateRunnable;
    public SpeechAnnouncer tts;
    public boolean sipEnabled = false;
    public boolean healthCareFeature = false;
    public Call.State callState = Call.State.Idle;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the manager. The dispatcher delivers call-state callbacks through it, and delayed vibration
     * is scheduled on it.
     */
    public Handler handler = new Handler();
    public Handler timerHandler = new Handler();
    /**
     * Call-IDs whose next end-of-call tone is skipped. suppressEndCallTone adds an ID and
     * playEndCallTone removes it after use, so each suppression covers one call end.
     */
    public HashSet<String> suppressedEndTones = new HashSet<>();
    /**
     * Numeric value of the X-NC-Ringtone header, set by loadRingtoneHeader. Codes 2 and 3 let
     * ringing go ahead even when silentRing is set, and they enable the alarm-stream and
     * full-volume paths. startRinging and startRingingWithMediaPlayer reset it to 0 after most
     * runs.
     */
    public int ringtoneCode = 0;
    /**
     * Forwards core log lines into Logger, tagged by domain. Debug and Trace become debug, Message
     * becomes info, and Warning, Error and Fatal keep their level; any other level is dropped.
     */
    public final LoggingServiceListener loggingListener = new LoggingServiceListener() {
        @Override
        public void onLogMessageWritten(LoggingService service, String domain, LogLevel level, String message) {
            if (level == LogLevel.Debug || level == LogLevel.Trace) {
                Logger.forTag(domain).debug(message);
            } else if (level == LogLevel.Message) {
                Logger.forTag(domain).info(message);
            } else if (level == LogLevel.Warning) {
                Logger.forTag(domain).warning(message);
            } else if (level == LogLevel.Error) {
                Logger.forTag(domain).error(message);
            } else if (level == LogLevel.Fatal) {
                Logger.forTag(domain).fatal(message);
            }
        }
    };
    /**
     * True while a spoken caller announcement is pending. The TTS callbacks clear it before
     * acting, so the follow-up (telecom registration and ringing) runs once per announcement.
     */
    public boolean ttsAnnouncementOngoing = false;
    public final SpeechCallback ttsListener = new SpeechCallback() {
        @Override
        public void onTtsInitialized(boolean initialized) {
            Logger.i("TTS onTTSInitialized");
            Logger.i("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
            if (ttsAnnouncementOngoing) {
                ttsAnnouncementOngoing = false;
                String callerName = CallManager.getRemoteDisplayName(application, currentCall);
                tts.speak(tts.normalizeText(application.getString(R.string.incoming_call_from, callerName)));
            }
        }

        @Override
        public void onLanguageChanged(Locale locale, boolean success) {
            Logger.i("TTS onLanguageChanged");
        }

        @Override
        public void onSpeechStart() {
            Logger.i("TTS onSpeechStart");
        }

        @Override
        public void onSpeechError() {
            Logger.i("TTS onSpeechError");
            ttsAnnouncementOngoing = false;
            if (currentCall != null) {
                startTelecomIncomingCall(currentCall);
            }
        }

        @Override
        public void onSpeechComplete() {
            Logger.i("TTS onSpeechComplete");
            Logger.i("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
            if (ttsAnnouncementOngoing) {
                ttsAnnouncementOngoing = false;
                Logger.i("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
                if (currentCall != null) {
                    startTelecomIncomingCall(currentCall);
                }
                // After the announcement, decide how the ringing is played
                if (!PreferenceManager.getDefaultSharedPreferences(application)
                        .getBoolean(getString(R.string.pref_headset_call_control), true)
                        && CallRecorder.controls.isEnabled()) {
                    // Reached only when the headset call control preference is off (it defaults to
                    // on) and the recorder controls are enabled. The headset player then replaces
                    // the handleRinging path.
                    Logger.i("TTS startHeadsetRinging ");
                    startHeadsetRinging();
                    return;
                }
                Logger.i("TTS handleRinging ");
                handleRinging(currentCall);
            }
        }
    };
    /**
     * Registered on the core in startCore and removed in destroyCore.
     */
    public final CoreListenerStub coreListener = new CallCoreListener(this);
    public ArrayList<SipAccount> sipAccounts = new ArrayList<>();
    public final BroadcastReceiver keepAliveReceiver = new KeepAliveReceiver();
    public final BroadcastReceiver headsetReceiver = new HeadsetActionReceiver();
    public int pendingRingerMode = -1;
    /**
     * Plays counted by the MediaPlayer ringing path. With maxRingRepeats at 2, the first start
     * makes the count 1, the first completion replays and makes it 2, and the second completion
     * stops, so the ringtone plays twice.
     */
    public int ringRepeatCount = 0;
    /**
     * Replay limit for the MediaPlayer ringing path. startRingingWithMediaPlayer sets it to 2 when
     * another call is active and to Integer.MAX_VALUE otherwise, which loops until stopped.
     */
    public int maxRingRepeats = Integer.MAX_VALUE;
    /**
     * ToneGenerator tone id, followed by the duration in milliseconds, used for each beep in
     * playBeepLoop.
     */
    public int beepTone = 43;
    public int beepDuration = 2000;
    /**
     * True from destroyCore onward; createInstance sets it back to false after starting a new
     * core.
     */
    public boolean stopping = false;
    public int dtmfCounter = 0;
    /**
     * When true, every ringing entry point returns early unless ringtoneCode is 2 or 3.
     */
    public boolean silentRing = false;
    /**
     * Audio stream chosen for the current ringtone, -1 before any ringing; setAllRingToMax raises
     * only this stream.
     */
    public int ringtoneStream = -1;
    /**
     * Snapshot of stream volumes and ringer mode, taken by saveRingLevels before ringing changes
     * them. -1 means nothing is saved for that entry. restoreVolumes writes back the entries that
     * are 0 or more, then resets all of them to -1.
     */
    public int dtmfRingLevel = -1;
    public int ringLevel = -1;
    public int systemRingLevel = -1;
    public int voiceRingLevel = -1;
    public int alarmRingLevel = -1;
    public int notificationRingLevel = -1;
    public int musicRingLevel = -1;
    public int previousRingerMode = -1;
    /**
     * Ring volume and ringer mode saved by applyAcuteRingHeader. While acuteRingLevel is not -1,
     * restoreVolumes and setAllRingToMax return at once, so the header-driven volume is not
     * overwritten. restoreAcuteRingLevel puts both back and resets them to -1.
     */
    public int acuteRingLevel = -1;
    public int acuteRingerMode = -1;
    public Handler mainHandler = new Handler();
    /**
     * Shows the transfer-failure toast and sends a local TRANSFER_CALL_FAILED broadcast with no
     * extras.
     */
    public Runnable transferFailedRunnable = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(application, R.string.call_transfer_failed, Toast.LENGTH_LONG).show();
            AppSettings.sendLocalBroadcast(application, "com.welsanor.call.LinphoneManager.TRANSFER_CALL_FAILED",
                    null);
        }
    };
    public CallbackListener callbackListener;
    /**
     * Used throughout for system services, preferences, resources and broadcasts; every file path
     * below is derived from its files directory.
     */
    public final FrsipApplication application;
    /**
     * Wraps the core listener passed to the constructor and fans events out to the registered
     * listeners.
     */
    public final CallEventDispatcher dispatcher;
    public final String filesDir;
    public final String linphoneRcPath;
    public final String hiddenLinphoneRcPath;
    public final String rootCaPath;
    public final String oldPhonePath;
    public final String ringbackPath;
    public final String oldPhoneAltPath;
    public final String toyPath;
    public final String toyAltPath;
    public final AudioManager audioManager;
    public final Vibrator vibrator;
    public final SharedPreferences prefs;
    public final PowerManager powerManager;
    public final ConnectivityManager connectivityManager;
    public final Resources resources;
    public RegistrationState registrationState;

    /**
     * Only resolves paths and system services; the core is not created here. createInstance calls
     * startCore right after construction, so a manager built directly has a null core.
     */
    public LinphoneManager(FrsipApplication app, LinphoneListener.CoreListener listener,
            CallbackListener callbackListener) {
        destroyed = false;
        this.callbackListener = callbackListener;
        application = app;
        dispatcher = new CallEventDispatcher(listener);
        filesDir = app.getFilesDir().getAbsolutePath();
        linphoneRcPath = filesDir + "/linphonerc";
        hiddenLinphoneRcPath = filesDir + "/.linphonerc";
        rootCaPath = filesDir + "/rootca.pem";
        oldPhonePath = filesDir + "/oldphone_mono.wav";
        ringbackPath = filesDir + "/ringback.wav";
        oldPhoneAltPath = filesDir + "/oldphone_mono.wav";
        toyPath = filesDir + "/toy_mono.wav";
        toyAltPath = filesDir + "/toy_mono.wav";
        notificationHelper = NotificationHelper.getInstance(app);
        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        resources = app.getResources();
        registrationState = RegistrationState.None;
    }

    /**
     * Like the other static ...For helpers, forwards to the instance member on the given manager
     * with no null check.
     */
    public static void adjustMicGainFor(LinphoneManager manager) {
        manager.adjustMicVolumeGain();
    }

    public static List<DragListener2> getAccountListeners() {
        return accountListeners;
    }

    /**
     * False when no manager exists, so hasActiveCall and pauseIfRunning treat a missing manager as
     * a busy phone line.
     */
    public static boolean isGsmCallIdle() {
        LinphoneManager manager = instance;
        if (manager == null) {
            return false;
        }
        return !manager.gsmCallActive;
    }

    public static void removeInfoListener(LinphoneListener.InfoListener listener) {
        infoListeners.remove(listener);
    }

    public static void onCallCleanupFor(LinphoneManager manager) {
        manager.onCallCleanup();
    }

    /**
     * True when no manager is registered, so the urgent alarm-stream condition in the ringing
     * methods can still be met then.
     */
    public static boolean isGsmRinging() {
        LinphoneManager manager = instance;
        if (manager != null) {
            return manager.gsmRinging;
        }
        return true;
    }

    public static void removeListener(LinphoneListener listener) {
        listeners.remove(listener);
    }

    public static String getStringFor(LinphoneManager manager, int resId) {
        return manager.getString(resId);
    }

    public static void removeAccountListener(DragListener2 listener) {
        if (accountListeners.contains(listener)) {
            accountListeners.remove(listener);
        }
    }

    public static void startTelecomOutgoingCallFor(LinphoneManager manager, Call call) {
        manager.startTelecomOutgoingCall(call);
    }

    /**
     * Shares the class lock with createInstance and destroy, so it waits for any creation or
     * teardown running in those methods.
     */
    public static final synchronized LinphoneManager getInstance() {
        return instance;
    }

    public static Vibrator getVibrator(LinphoneManager manager) {
        return manager.vibrator;
    }

    /**
     * Reads instance and its core under the class lock. Returns null when there is no manager, or
     * before startCore has assigned a core.
     */
    public static final Core getCore() {
        Core core;
        synchronized (LinphoneManager.class) {
            LinphoneManager manager = getInstance();
            if (manager == null) {
                return null;
            }
            core = manager.core;
        }
        return core;
    }

    public static int getRingCount(LinphoneManager manager) {
        return manager.ringRepeatCount;
    }

    /**
     * Like getCore, but once destroy has set destroyed it logs the caller's stack trace and
     * returns null.
     */
    public static Core getCoreIfAvailable() {
        synchronized (LinphoneManager.class) {
            if (!destroyed) {
                return getCore();
            }
            Logger.w("Trying to get linphone core while LinphoneManager already destroyed\n stacktrace: %s",
                    Log.getStackTraceString(new Exception()));
        }
        return null;
    }

    /**
     * Post-increment: returns the count before raising it, so a count of 1 returns 1 and leaves 2.
     */
    public static int incrementRingCount(LinphoneManager manager) {
        return manager.ringRepeatCount++;
    }

    public static int getMaxRingRepeats(LinphoneManager manager) {
        return manager.maxRingRepeats;
    }

    public static MediaPlayer getRingtonePlayer(LinphoneManager manager) {
        return manager.ringtonePlayer;
    }

    public static void playRingtoneLoopFor(LinphoneManager manager) {
        manager.playRingtoneLoop();
    }

    public static void playBeepLoopFor(LinphoneManager manager) {
        manager.playBeepLoop();
    }

    public static boolean isHeadsetRinging(LinphoneManager manager) {
        return manager.headsetRingPlayer != null;
    }

    public static void stopHeadsetRinging(LinphoneManager manager) {
        manager.stopRingingSound();
    }

    /**
     * Stops and releases the MediaPlayer ringtone and restores saved volumes when urgent ring is
     * supported. It then re-enters handleRinging with no call, so the ringing path is chosen again
     * from the current call and phone state. Does nothing when no player exists.
     */
    public static void stopRingtonePlayer() {
        LinphoneManager manager = instance;
        if (manager != null) {
            MediaPlayer player = manager.ringtonePlayer;
            if (player != null) {
                player.stop();
                instance.ringtonePlayer.release();
                instance.ringtonePlayer = null;
                if (FeatureFlags.supportsUrgentRing()) {
                    instance.restoreVolumes();
                }
                instance.handleRinging(null);
            }
        }
    }

    public static Ringtone getRingtone(LinphoneManager manager) {
        return manager.ringtone;
    }

    public static Ringtone setRingtone(LinphoneManager manager, Ringtone ringtone) {
        manager.ringtone = ringtone;
        return ringtone;
    }

    public static boolean setProximityNear(boolean near) {
        proximityNear = near;
        return near;
    }

    public static void applyProximityBrightness() {
        applyBrightnessToActivities();
    }

    public static FrsipApplication getApplication(LinphoneManager manager) {
        return manager.application;
    }

    public static List getListenersOfClassFor(LinphoneManager manager, Class type) {
        return manager.getListenersOfClass(type);
    }

    /**
     * Allowing SIP calls marks the phone line idle and clears the ringing flag; disallowing only
     * marks it busy. Either way, any saved core call limit is written back through
     * restoreMaxCalls.
     */
    public static void setSipCallsAllowed(boolean allowed) {
        LinphoneManager manager = instance;
        if (manager == null) {
            return;
        }
        manager.gsmCallActive = !allowed;
        if (allowed) {
            setGsmRinging(false);
        }
        manager.restoreMaxCalls();
    }

    public static SpeechAnnouncer getTts(LinphoneManager manager) {
        return manager.tts;
    }

    public static void setGsmRinging(boolean ringing) {
        LinphoneManager manager = instance;
        if (manager != null) {
            manager.gsmRinging = ringing;
        }
    }

    public static CallbackListener getCallbackListener(LinphoneManager manager) {
        return manager.callbackListener;
    }

    public static void broadcastVoicemailCountFor(LinphoneManager manager, int count) {
        manager.broadcastVoicemailCount(count);
    }

    public static Handler getHandler(LinphoneManager manager) {
        return manager.handler;
    }

    public static void setCoreVideoDefaults(Core core, boolean enabled) {}

    public static CallEventDispatcher getDispatcher(LinphoneManager manager) {
        return manager.dispatcher;
    }

    public static void addInfoListener(LinphoneListener.InfoListener listener) {
        if (!infoListeners.contains(listener)) {
            infoListeners.add(listener);
        }
    }

    public static void addListener(LinphoneListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void addAccountListener(DragListener2 listener) {
        if (!accountListeners.contains(listener)) {
            accountListeners.add(listener);
        }
    }

    /**
     * Dimming sets window brightness to 0.1 and hides the first child of the content view.
     * Restoring uses -1, which hands brightness back to the system setting. The content view must
     * have at least one child, since getChildAt(0) is used without a check.
     */
    public static void setScreenDimmed(Activity activity, boolean dimmed) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        View mainContent = ((ViewGroup) window.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        if (dimmed) {
            attributes.screenBrightness = 0.1F;
            mainContent.setVisibility(View.INVISIBLE);
        } else {
            attributes.screenBrightness = -1.0F;
            mainContent.setVisibility(View.VISIBLE);
        }
        window.setAttributes(attributes);
    }

    public static boolean isTtsAnnouncementOngoing(LinphoneManager manager) {
        return manager.ttsAnnouncementOngoing;
    }

    public static boolean setTtsAnnouncementOngoing(LinphoneManager manager, boolean ongoing) {
        manager.ttsAnnouncementOngoing = ongoing;
        return ongoing;
    }

    public static Call getCurrentCall(LinphoneManager manager) {
        return manager.currentCall;
    }

    public static Core getCoreFor(LinphoneManager manager) {
        return manager.core;
    }

    public static final boolean hasInstance() {
        return instance != null;
    }

    public static Call setCurrentCall(LinphoneManager manager, Call call) {
        manager.currentCall = call;
        return call;
    }

    public static RegistrationState setRegistrationState(LinphoneManager manager, RegistrationState state) {
        manager.registrationState = state;
        return state;
    }

    /**
     * Near when the distance is below the smaller of the sensor's maximum range and 4.001.
     * Example: a max range of 5 gives a threshold of 4.001, so 0 is near and 5 is far. A two-state
     * sensor with max range 1.0 gives 0 as near and 1.0 as far, since 1.0 is not below 1.0.
     */
    public static Boolean isProximityNear(SensorEvent event) {
        float distance = event.values[0];
        float maximumRange = event.sensor.getMaximumRange();
        return distance < (maximumRange > 4.001F ? 4.001F : maximumRange);
    }

    public static List<LinphoneListener> getListeners() {
        return listeners;
    }

    /**
     * Telecom counts as enabled exactly when a phone account was found or created; each call logs
     * the result.
     */
    public static boolean isTelecomEnabled() {
        boolean enabled = phoneAccount != null;
        Logger.i("[Telecom Helper] Is Telecom enabled ? %s", enabled);
        return enabled;
    }

    public static NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    /**
     * False when there is no core; otherwise true if any core call is still in IncomingReceived.
     */
    public static boolean hasIncomingCall() {
        Core core = getCore();
        if (core == null) {
            return false;
        }
        List<Call> calls = CallActions.getCallsInStates(core, Arrays.asList(Call.State.IncomingReceived));
        Logger.d("calls is " + calls);
        return calls != null && !calls.isEmpty();
    }

    public static Resources getResources(LinphoneManager manager) {
        return manager.resources;
    }

    /**
     * Outgoing logs get the status Outgoing, and incoming ones get Missed or Incoming from the log
     * status. The start date is formatted separately for two fields, and display names and the
     * peer name are resolved through CallManager.
     */
    public static CallRecord toCallRecord(FrsipApplication application, CallLog log, boolean flag) {
        String direction;
        if (log.getDir() == Call.Dir.Incoming) {
            direction = "CallIncoming";
        } else {
            direction = "CallOutgoing";
        }
        String status = direction.equals("CallOutgoing") ? "Outgoing"
                : log.getStatus() == Call.Status.Missed ? "Missed" : "Incoming";
        DateFormatter formatter = DateFormatter.INSTANCE;
        return new CallRecord(log.getCallId(), "" + formatter.format(log.getStartDate()),
                CallTypes.resolve(application, FeatureFlags.isSpecialDevice()), log.getDuration(),
                log.getFromAddress().asStringUriOnly(), CallManager.getDisplayName(application, log.getFromAddress()),
                log.getFromAddress().getDomain(), log.getToAddress().asStringUriOnly(),
                CallManager.getDisplayName(application, log.getToAddress()), log.getToAddress().getDomain(),
                direction, status, "" + formatter.format(log.getStartDate()),
                CallManager.getLogPeerName(application, log), flag);
    }

    public static boolean hasHealthCareFeature(LinphoneManager manager) {
        return manager.healthCareFeature;
    }

    public static void loadRingtoneHeaderFor(LinphoneManager manager, Call call) {
        manager.loadRingtoneHeader(call);
    }

    public static boolean setMediaRouted(LinphoneManager manager, boolean routed) {
        manager.mediaRouted = routed;
        return routed;
    }

    public static boolean isRinging(LinphoneManager manager) {
        return manager.ringing;
    }

    public static boolean setRinging(LinphoneManager manager, boolean ringing) {
        manager.ringing = ringing;
        return ringing;
    }

    /**
     * A second call ignores its arguments, refreshes the phone-line state and returns the existing
     * manager. The first call builds and starts the core, then decides from the telephony call
     * state whether SIP calls are allowed. Without permission code 12 it cannot read that state,
     * so it allows them.
     */
    public static final synchronized LinphoneManager createInstance(FrsipApplication application,
            LinphoneListener.CoreListener coreListener, CallbackListener callbackListener) {
        if (instance != null) {
            instance.updateGsmCallState();
            return instance;
        }
        instance = new LinphoneManager(application, coreListener, callbackListener);
        instance.startCore(application, FeatureFlags.getUserAgentProduct());
        instance.stopping = false;
        instance.updateGsmCallState();
        if (!PermissionUtils.hasPermission(application, 12)) {
            setSipCallsAllowed(true);
        } else {
            TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
            setSipCallsAllowed(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE);
        }
        return instance;
    }

    public static boolean isBeepActive(LinphoneManager manager) {
        return manager.beepActive;
    }

    public static void startTelecomIncomingCallFor(LinphoneManager manager, Call call) {
        manager.startTelecomIncomingCall(call);
    }

    /**
     * Marks destroyed before tearing the core down, so getCoreIfAvailable stops handing it out. A
     * second call, with no manager left, does nothing.
     */
    public static synchronized void destroy() {
        LinphoneManager manager = instance;
        if (manager == null) {
            return;
        }
        destroyed = true;
        manager.destroyCore();
    }

    public static void stopBeepAndVibrationFor(LinphoneManager manager) {
        manager.stopBeepAndVibration();
    }

    public static AudioManager getAudioManager(LinphoneManager manager) {
        return manager.audioManager;
    }

    public static void ttsCleanupFor(LinphoneManager manager) {
        manager.ttsCleanup();
    }

    public static void requestAudioFocusFor(LinphoneManager manager) {
        manager.requestAudioFocus();
    }

    public static boolean setAudioMuted(LinphoneManager manager, boolean muted) {
        manager.audioMuted = muted;
        return muted;
    }

    /**
     * Reads the flag once, so every activity gets the same setting even if a new reading arrives
     * mid-loop.
     */
    public static void applyBrightnessToActivities() {
        boolean near = proximityNear;
        for (Activity activity : activities) {
            setScreenDimmed(activity, near);
        }
    }

    public static void pauseIfRunningFor(LinphoneManager manager, Call call) {
        manager.pauseIfRunning(call);
    }

    public static Call.State getCallState(LinphoneManager manager) {
        return manager.callState;
    }

    public static Call.State setCallState(LinphoneManager manager, Call.State state) {
        manager.callState = state;
        return state;
    }

    /**
     * Empty string when the package lookup fails for any reason.
     */
    public String getAppVersionName() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Requires phoneAccount to be non-null; disableTelecomManager checks isTelecomEnabled before
     * calling this.
     */
    public void unregisterTelecomAccount() {
        if (phoneAccount.isEnabled()) {
            Logger.w("[Telecom Helper] Unregistering phone account handler from telecom manager");
            telecomManager.unregisterPhoneAccount(phoneAccount.getAccountHandle());
            return;
        }
        Logger.w("[Telecom Helper] Account wasn't enabled, skipping...");
    }

    public int getRingtoneCode() {
        return ringtoneCode;
    }

    /**
     * Reads the whole file, replaces every line that contains the key anywhere with a plain
     * key=value line, and writes all lines back. Example: key auto_net_state_mon turns
     * auto_net_state_mon=0 into auto_net_state_mon=1. A key absent from the file is not added, and
     * a missing or unreadable file is only logged.
     */
    public final synchronized void replaceConfigValue(String path, String key, String value) {
        ArrayList<String> configFile = new ArrayList<>();
        try {
            File file = new File(path);
            FileReader fstream = new FileReader(file);
            BufferedReader buffreader = new BufferedReader(fstream);
            String line;
            while ((line = buffreader.readLine()) != null) {
                if (line.contains(key)) {
                    line = key + "=" + value;
                }
                configFile.add(line);
            }
            fstream.close();
            buffreader.close();
            FileWriter writer = new FileWriter(file);
            BufferedWriter buffWriter = new BufferedWriter(writer);
            for (String s : configFile) {
                buffWriter.write(s);
                buffWriter.newLine();
            }
            buffWriter.flush();
            buffWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests transient focus on the voice-call stream without a change listener. The held flag
     * is set only when the request is granted, so a denied request is retried on the next call.
     */
    public final void requestAudioFocus() {
        if (!audioFocusHeld) {
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            String message = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied";
            Logger.d("Audio focus requested: " + message);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusHeld = true;
            }
        }
    }

    /**
     * Skipped entirely while a header-driven ring level is saved, which leaves this snapshot in
     * place. Writing volumes and ringer mode needs notification-policy access on devices that
     * require it. Without that access nothing is written, but the reset below still discards the
     * snapshot.
     */
    public void restoreVolumes() {
        if (acuteRingLevel != -1) {
            Logger.d("Already have volume control header so no need to update otherwise\n");
            return;
        }
        logRingLevels();
        NotificationManager n = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!PermissionUtils.isNotificationPolicyRequired() || n != null && n.isNotificationPolicyAccessGranted()) {
            if (dtmfRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, dtmfRingLevel, 0);
            }
            if (ringLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, ringLevel, 0);
            }
            if (systemRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, systemRingLevel, 0);
            }
            if (voiceRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceRingLevel, 0);
            }
            if (alarmRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, alarmRingLevel, 0);
            }
            if (notificationRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, notificationRingLevel, 0);
            }
            if (musicRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicRingLevel, 0);
            }
            if (previousRingerMode >= 0) {
                audioManager.setRingerMode(previousRingerMode);
            }
        }
        dtmfRingLevel = -1;
        ringLevel = -1;
        systemRingLevel = -1;
        voiceRingLevel = -1;
        alarmRingLevel = -1;
        notificationRingLevel = -1;
        musicRingLevel = -1;
        previousRingerMode = -1;
    }

    public final boolean getBooleanPref(int resourceId, boolean defaultValue) {
        return prefs.getBoolean(resources.getString(resourceId), defaultValue);
    }

    /**
     * Acts only when no call is active: drops audio focus if held, turns the speakerphone off and
     * returns the audio mode to normal.
     */
    public void resetAudio() {
        if (!CallManager.isAnyCallActive(application)) {
            Logger.d("Resetting audio");
            if (audioFocusHeld) {
                audioManager.abandonAudioFocus(null);
                audioFocusHeld = false;
            }
            Logger.d("setSpeakerphoneOn is now false");
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public final boolean getBooleanPrefByKey(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /**
     * The saved values are reset to -1 even when policy access is missing and nothing was written,
     * which lets restoreVolumes and setAllRingToMax act again.
     */
    public void restoreAcuteRingLevel() {
        Logger.d("previousAcuteRingtoneLevel is " + acuteRingLevel);
        NotificationManager n = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!PermissionUtils.isNotificationPolicyRequired() || n != null && n.isNotificationPolicyAccessGranted()) {
            if (acuteRingLevel >= 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING, acuteRingLevel, 0);
            }
            if (acuteRingerMode >= 0) {
                audioManager.setRingerMode(acuteRingerMode);
            }
        }
        acuteRingLevel = -1;
        acuteRingerMode = -1;
    }

    /**
     * Number of account slots to configure; defaults to 1, meaning just the unsuffixed account.
     */
    public final int getExtraAccountCountPref() {
        return prefs.getInt(getString(R.string.pref_extra_accounts), 1);
    }

    public final void restoreVolumesDirect() {}

    public final int getIntPref(int resourceId, int defaultValue) {
        return prefs.getInt(resources.getString(resourceId), defaultValue);
    }

    /**
     * Forces normal ringer mode, then raises only the stream held in ringtoneStream to its
     * maximum; with ringtoneStream at -1 or any other value, only the ringer mode changes. Needs
     * notification-policy access where required, and is skipped while a header-driven ring level
     * is active.
     */
    public void setAllRingToMax() {
        if (acuteRingLevel != -1) {
            Logger.d("Already have volume control header so no need to update otherwise\n");
            return;
        }
        Logger.d("Setting all ring to max");
        NotificationManager n = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!PermissionUtils.isNotificationPolicyRequired() || n != null && n.isNotificationPolicyAccessGranted()) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            if (ringtoneStream == AudioManager.STREAM_VOICE_CALL) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamMaxVolume, 0);
            } else if (ringtoneStream == AudioManager.STREAM_SYSTEM) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, streamMaxVolume, 0);
            } else if (ringtoneStream == AudioManager.STREAM_RING) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0);
            } else if (ringtoneStream == AudioManager.STREAM_MUSIC) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, 0);
            } else if (ringtoneStream == AudioManager.STREAM_ALARM) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, streamMaxVolume, 0);
            } else if (ringtoneStream == AudioManager.STREAM_NOTIFICATION) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, streamMaxVolume, 0);
            } else if (ringtoneStream == AudioManager.STREAM_DTMF) {
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_DTMF);
                audioManager.setStreamVolume(AudioManager.STREAM_DTMF, streamMaxVolume, 0);
            }
        }
    }

    public final String getStringPrefOrDefault(int resourceId, int defaultId) {
        return prefs.getString(resources.getString(resourceId), resources.getString(defaultId));
    }

    public final String getStringPrefWithDefault(int resourceId, String defaultValue) {
        return prefs.getString(resources.getString(resourceId), defaultValue);
    }

    /**
     * Stores the flag in the core config under app/debug and toggles both log collection and
     * factory debug output, using the app name as the log tag.
     */
    public final void enableDebugLogging(Core core, boolean enabled) {
        core.getConfig().setBool("app", "debug", enabled);
        Factory.instance().enableLogCollection(enabled ? LogCollectionState.Enabled : LogCollectionState.Disabled);
        Factory.instance().setDebugMode(enabled, getString(R.string.app_name));
    }

    public final String getStringPrefByKey(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public final void clearCallLogState() {}

    /**
     * Returns a new list of the registered listeners that are instances of type, in registration
     * order; the isInstance test covers the unchecked cast. Callers iterate this copy, so
     * listeners added or removed during dispatch do not affect the current pass.
     */
    public final <T> List<T> getListenersOfClass(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (LinphoneListener listener : listeners) {
            if (type.isInstance(listener)) {
                result.add((T) listener);
            }
        }
        return result;
    }

    public final void clearTelecomState() {}

    public final String getString(int resId) {
        return resources.getString(resId);
    }

    public final void clearVolumeState() {}

    /**
     * Chooses how an incoming call is announced. The recorder controls record first when enabled,
     * and silentRing stops here unless the code is 2 or 3. With another SIP call or a busy phone
     * line the short beep-and-vibrate path is used, unless the urgent case applies: phone ringing,
     * urgent ring supported, code 2 or 3, and the always-ring preference on. Example: a ringing
     * phone with code 2 and the preference on skips the beep and rings in full on the alarm
     * stream.
     */
    public synchronized void handleRinging(Call call) {
        CallRecorder.RecorderControls controls = CallRecorder.controls;
        if (controls.isEnabled()) {
            controls.record(call, true);
        }
        boolean vgRinging = ringtoneCode == 2 || ringtoneCode == 3;
        if (silentRing && !vgRinging) {
            return;
        }
        updateGsmCallState();
        boolean haveCurrentCall = hasActiveCall();
        boolean isRingEnable = prefs.getBoolean(getString(R.string.pref_always_ring_for_urgent_call), true);
        boolean alternativeRingingStream = isGsmRinging() && FeatureFlags.supportsUrgentRing() && vgRinging
                && isRingEnable;
        if (haveCurrentCall && !alternativeRingingStream) {
            startRingingWithVibration();
        } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo") && Build.MODEL.equalsIgnoreCase("V2041")) {
            Logger.d("This is Vivo V2041 device. Use startRingingWithMediaPlayer()");
            startRingingWithMediaPlayer();
            try {
                Logger.d("Debugging mRingtonePlayer");
                Ringtone mRingtonePlayer = dispatcher.getRingtone();
                Logger.d("mRingtonePlayer initialized.");
                if (mRingtonePlayer != null) {
                    Logger.d("mRingtonePlayer will play.");
                    mRingtonePlayer.play();
                    Logger.d("mRingtonePlayer is playing. Stopping...");
                    mRingtonePlayer.stop();
                    Logger.d("mRingtonePlayer is stopped.");
                } else {
                    Logger.d("mRingtonePlayer is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i("Experienced error when trying to use Ringtone in Vivo device. %s", e.getMessage());
            }
        } else {
            Logger.d("Normal device. Use startRinging()");
            startRinging();
        }
    }

    public final void resetAllStates() {
        clearTelecomState();
        clearVolumeState();
        clearCallLogState();
        clearCallbacks();
    }

    /**
     * Passes each INFO message to every InfoListener in registration order, on the caller's
     * thread.
     */
    public void onInfoReceived(Core core, Call call, InfoMessage message) {
        Logger.d("in infoReceived,  call is " + call + " info is " + message + " lc is " + core);
        for (LinphoneListener.InfoListener listener : infoListeners) {
            listener.onInfoReceived(core, call, message);
        }
    }

    /**
     * Reads username, password, domain and proxy from keys made of the base key plus the suffix;
     * the server port and protocol keys are shared by all accounts. Without a username or password
     * nothing is added, and without a domain only the credentials are added. Example: username u,
     * domain d, port 5061, no proxy and protocol tcp give identity sip:u@d:5061 and route
     * <sip:d:5061;transport=tcp>.
     */
    public final void configureAccount(String suffix, boolean isDefault) throws CoreException {
        String username = getStringPrefByKey(getString(R.string.pref_username_key) + suffix, null);
        String password = getStringPrefByKey(getString(R.string.pref_passwd_key) + suffix, null);
        String domain = getStringPrefByKey(getString(R.string.pref_domain_key) + suffix, null);
        if (username != null && username.length() > 0 && password != null) {
            AuthInfo authInfo = Factory.instance().createAuthInfo(username, username, password, null, null, domain);
            core.addAuthInfo(authInfo);
            if (domain != null && domain.length() > 0) {
                String serverPort = getStringPrefWithDefault(R.string.pref_server_port_key, "");
                String address = "sip:" + username + "@" + domain;
                if (serverPort.length() > 0) {
                    address = address + ":" + serverPort;
                }
                String proxyAddress = getStringPrefByKey(getString(R.string.pref_proxy_key) + suffix, null);
                if (proxyAddress == null || proxyAddress.length() == 0) {
                    proxyAddress = "sip:" + domain;
                }
                // A proxy written without a scheme is accepted by prefixing sip:.
                if (!proxyAddress.startsWith("sip:")) {
                    proxyAddress = "sip:" + proxyAddress;
                }
                if (serverPort.length() > 0) {
                    proxyAddress = proxyAddress + ":" + serverPort;
                }
                String route;
                // With TLS, both the identity and the route carry transport=tls. Otherwise only
                // the route names tcp, and the identity keeps no transport parameter.
                if ("tls".equals(PreferenceManager.getDefaultSharedPreferences(application)
                        .getString(getString(R.string.pref_protocol_key), ""))) {
                    address = address + ";transport=tls";
                    route = "<" + proxyAddress + ";transport=tls>";
                } else {
                    route = "<" + proxyAddress + ";transport=tcp>";
                }
                ProxyConfig proxyConfig = core.createProxyConfig();
                proxyConfig.setIdentityAddress(Factory.instance().createAddress(address));
                proxyConfig.setServerAddr(route);
                proxyConfig.setQualityReportingInterval(10);
                proxyConfig.setQualityReportingCollector(null);
                proxyConfig.setQualityReportingEnabled(true);
                // Don't use external push notification service
                proxyConfig.setPushNotificationAllowed(false);
                proxyConfig.setRemotePushNotificationAllowed(false);
                core.addProxyConfig(proxyConfig);
                proxyConfig.setRoute(route);
                proxyConfig.done();
                // Only the slot chosen by the caller becomes the default proxy; configureAccounts
                // and placeSipCall depend on a default existing.
                if (isDefault) {
                    core.setDefaultProxyConfig(proxyConfig);
                }
            }
        }
    }

    /**
     * Rebuilds every account from preferences. It clears all credentials and proxies, then
     * configures slots 0 to count-1 with suffixes "", "1", "2" and so on, skipping disabled slots.
     * Example: a count of 3 and default index 2 configure three accounts and make the one with
     * suffix "2" the default. Dial prefix, plus escaping and quality reporting are then applied to
     * whichever proxy the core reports as default.
     */
    public void configureAccounts() throws CoreException {
        core.clearAllAuthInfo();
        core.clearProxyConfig();
        for (int i = 0; i < getExtraAccountCountPref(); i++) {
            String suffix = i == 0 ? "" : String.valueOf(i);
            if (!getBooleanPrefByKey(getString(R.string.pref_disable_account_key) + suffix, false)) {
                configureAccount(suffix, i == getIntPref(R.string.pref_default_account_key, 0));
            }
        }
        ProxyConfig defaultProxyCfg = core.getDefaultProxyConfig();
        if (defaultProxyCfg != null) {
            String prefix = getStringPrefWithDefault(R.string.pref_prefix_key, null);
            if (prefix != null) {
                defaultProxyCfg.setDialPrefix(prefix);
            }
            defaultProxyCfg.setDialEscapePlus(getBooleanPref(R.string.pref_escape_plus_key, false));
            defaultProxyCfg.setQualityReportingInterval(10);
            defaultProxyCfg.setQualityReportingCollector(null);
            defaultProxyCfg.setQualityReportingEnabled(true);
        }
    }

    /**
     * Turning the feature on also defaults the video UI to off, but only if the user never set
     * that preference; turning it off changes nothing else.
     */
    public void setHealthCareFeature(boolean enabled) {
        healthCareFeature = enabled;
        if (enabled) {
            setVideoUiDefaultIfUnset(application, core, false);
        }
    }

    /**
     * Same as configureAccounts, but for the unsuffixed slot only. That slot is always made the
     * default and is configured even if its disable preference is set.
     */
    public void configureSingleAccount() throws CoreException {
        core.clearAllAuthInfo();
        core.clearProxyConfig();
        configureAccount("", true);
        ProxyConfig defaultProxyCfg = core.getDefaultProxyConfig();
        if (defaultProxyCfg != null) {
            String prefix = getStringPrefWithDefault(R.string.pref_prefix_key, null);
            if (prefix != null) {
                defaultProxyCfg.setDialPrefix(prefix);
            }
            defaultProxyCfg.setDialEscapePlus(getBooleanPref(R.string.pref_escape_plus_key, false));
            defaultProxyCfg.setQualityReportingInterval(10);
            defaultProxyCfg.setQualityReportingCollector(null);
            defaultProxyCfg.setQualityReportingEnabled(true);
        }
    }

    public void setSipEnabled(boolean enabled) {
        sipEnabled = enabled;
    }

    /**
     * Rebuilds transports, encryption, video policy, codecs, contact and accounts from
     * preferences. UDP gets port 0, like whichever of TCP and TLS is not chosen, and the chosen
     * protocol gets -1. placeSipCall later reads a TLS port of -1 as the sign that TLS is in use.
     */
    public void configureCore() throws LinphoneConfigException {
        String protocol = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(getString(R.string.pref_protocol_key), "");
        Transports transports = Factory.instance().createTransports();
        transports.setUdpPort(0);
        transports.setTcpPort("tls".equals(protocol) ? 0 : -1);
        transports.setTlsPort("tls".equals(protocol) ? -1 : 0);
        core.setTransports(transports);
        configureMediaEncryption();
        VideoActivationPolicy policy = Factory.instance().createVideoActivationPolicy();
        policy.setAutomaticallyInitiate(isVideoAutoInitiate());
        policy.setAutomaticallyAccept(isVideoAutoAccept());
        core.setVideoActivationPolicy(policy);
        applyPortRanges();
        core.setIncTimeout(65535);
        // Every audio codec is disabled first, so only those that CodecSupport allows and the core
        // knows end up enabled. An unknown name returns null and is skipped.
        for (PayloadType pt : core.getAudioPayloadTypes()) {
            pt.enable(false);
        }
        if (CodecSupport.isIlbcEnabled(application)) {
            PayloadType iLBC = core.getPayloadType("iLBC", -1, -1);
            if (iLBC != null) iLBC.enable(true);
        }
        if (CodecSupport.isG722Enabled(application)) {
            PayloadType g722 = core.getPayloadType("G722", -1, -1);
            if (g722 != null) g722.enable(true);
        }
        if (CodecSupport.isG729Enabled(application)) {
            PayloadType g729 = core.getPayloadType("G729", -1, -1);
            if (g729 != null) g729.enable(true);
        }
        if (CodecSupport.isPcmuEnabled(application)) {
            PayloadType pcmu = core.getPayloadType("PCMU", -1, -1);
            if (pcmu != null) pcmu.enable(true);
        }
        if (CodecSupport.isPcmaEnabled(application)) {
            PayloadType pcma = core.getPayloadType("PCMA", -1, -1);
            if (pcma != null) pcma.enable(true);
        }
        // configurePayloadType leaves H264 as the only video codec that can be enabled.
        for (PayloadType pt : core.getVideoPayloadTypes()) {
            configurePayloadType(pt);
        }
        core.setStunServer(null);
        getStringPrefWithDefault(R.string.pref_display_name_key, getString(R.string.pref_display_name_default));
        String userName = getStringPrefWithDefault(R.string.pref_user_name_key,
                getString(R.string.pref_user_name_default));
        // The user-name preference becomes the core's primary contact, which createPhoneAccount
        // can fall back to for the telecom address.
        core.setPrimaryContact(userName);
        try {
            configureAccounts();
        } catch (CoreException e) {
            // Account errors become a LinphoneConfigException with the localized wrong-settings
            // message. startCore catches it as a LinphoneException and goes on with the partial
            // configuration.
            throw new LinphoneConfigException(getString(R.string.wrong_settings), e);
        }
    }

    public void configureMediaEncryption() {
        String encryption = getStringPrefWithDefault(R.string.pref_encryption_key, "");
        // Only the exact value srtp turns SRTP on; any other or missing value means no media
        // encryption.
        core.setMediaEncryption("srtp".equals(encryption) ? MediaEncryption.SRTP : MediaEncryption.None);
    }

    /**
     * Reads X-NC-RingtoneVolume from the remote parameters. max sets the ring stream to its
     * maximum, and half sets it to the maximum divided by two, rounded down: a maximum of 7 gives
     * 3. Any other value still switches the ringer to normal mode and saves the previous level.
     * Without the header, acuteRingLevel goes back to -1; without remote parameters, nothing
     * changes.
     */
    public void applyAcuteRingHeader(Call call) {
        CallParams remoteParams = call.getRemoteParams();
        if (remoteParams != null) {
            String alarm = remoteParams.getCustomHeader("X-NC-RingtoneVolume");
            if (alarm == null) {
                acuteRingLevel = -1;
                Logger.d("Acute ring header X-NC-RingtoneVolume is null");
                return;
            }
            Logger.d("Setting Acute ring to %s", alarm);
            NotificationManager n = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!PermissionUtils.isNotificationPolicyRequired() || n != null && n.isNotificationPolicyAccessGranted()) {
                acuteRingerMode = audioManager.getRingerMode();
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                acuteRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                Logger.d("streamMaxVolume: " + streamMaxVolume);
                if (alarm.equals("max")) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0);
                } else if (alarm.equals("half")) {
                    streamMaxVolume /= 2;
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, streamMaxVolume, 0);
                }
                Logger.d("streamMaxVolume: " + streamMaxVolume);
            }
        }
    }

    /**
     * Reuses an account registered under this app's connection service, otherwise creates and
     * registers one; returns null if both fail.
     */
    public final PhoneAccount getOrCreatePhoneAccount(Context context) {
        PhoneAccount account = findPhoneAccount(context);
        if (account == null) {
            Logger.i("[Telecom Helper] Phone account not found, let's create it");
            return createPhoneAccount(context);
        }
        return account;
    }

    public final void clearCallbacks() {}

    public final void ttsCleanup() {}

    /**
     * Persists the choice with apply(), which writes asynchronously, and enables or disables the
     * H264 payload to match; nothing else about video changes.
     */
    public void setVideoUiEnabled(Context context, Core core, boolean enabled) {
        String key = context.getString(R.string.pref_enable_disable_video_ui);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, enabled).apply();
        PayloadType h264 = core.getPayloadType("H264", -1, -1);
        if (h264 != null) {
            h264.enable(enabled);
        }
    }

    /**
     * Writes codec and transport preference defaults from CodecSupport (TCP on, UDP off, the
     * unsupported codecs off) and commits them synchronously. Does nothing before a core exists.
     */
    public void initializeSupportedPayloads() {
        if (getCore() == null) {
            return;
        }
        Logger.d("Initializing supported payloads");
        SharedPreferences.Editor editor = prefs.edit();
        Version.hasFastCpu();
        editor.putBoolean(getString(R.string.pref_transport_tcp_key), true);
        editor.putBoolean(getString(R.string.pref_transport_udp_key), false);
        editor.putBoolean(getString(R.string.pref_codec_gsm_key), false);
        editor.putBoolean(getString(R.string.pref_codec_pcma_key), CodecSupport.isPcmaEnabled(application));
        editor.putBoolean(getString(R.string.pref_codec_pcmu_key), CodecSupport.isPcmuEnabled(application));
        editor.putBoolean(getString(R.string.pref_codec_speex8_key), false);
        editor.putBoolean(getString(R.string.pref_codec_g722_key), CodecSupport.isG722Enabled(application));
        editor.putBoolean(getString(R.string.pref_codec_g729_key), CodecSupport.isG729Enabled(application));
        editor.putBoolean(getString(R.string.pref_codec_speex16_key), false);
        editor.putBoolean(getString(R.string.pref_codec_speex32_key), false);
        editor.putBoolean(getString(R.string.pref_codec_ilbc_key), CodecSupport.isIlbcEnabled(application));
        editor.putBoolean(getString(R.string.pref_codec_amr_key), false);
        editor.putBoolean(getString(R.string.pref_codec_amrwb_key), false);
        editor.putBoolean(getString(R.string.pref_codec_g729_key), false);
        editor.commit();
    }

    /**
     * Keeps any value the user already stored; only a missing preference is set.
     */
    public void setVideoUiDefaultIfUnset(Context context, Core core, boolean enabled) {
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .contains(context.getString(R.string.pref_enable_disable_video_ui))) {
            return;
        }
        setVideoUiEnabled(context, core, enabled);
    }

    /**
     * Applies on one device model only: 10 dB microphone gain with the speaker on, 5 dB otherwise.
     * Other devices keep the core's gain.
     */
    public final void adjustMicVolumeGain() {
        Logger.d("DAUDIO, adjustMicVolumeGain() - Build.MANUFACTURER: " + Build.MANUFACTURER + ", Build.MODEL: "
                + Build.MODEL);
        if (isProblematicDevice()) {
            if (CallRecorder.controls.isSpeakerOn(null)) {
                Logger.d("DAUDIO, adjustMicVolumeGain(), speaker enabled, calling mLc.setMicrophoneGain(10.0f)");
                core.setMicGainDb(10.0F);
                return;
            }
            Logger.d("DAUDIO, adjustMicVolumeGain(), speaker not enabled, calling mLc.setMicrophoneGain(5.0f)");
            core.setMicGainDb(5.0F);
        }
    }

    /**
     * Must run after core.start, because creating a phone account reads the core's default account
     * and primary contact.
     */
    public void initializeTelecomManager() {
        Logger.i("initializeTelecomManager");
        telecomManager = (TelecomManager) application.getSystemService(Context.TELECOM_SERVICE);
        phoneAccount = getOrCreatePhoneAccount(application);
    }

    /**
     * Sends the count as a string extra in a local broadcast.
     */
    public final void broadcastVoicemailCount(int count) {
        Map<String, String> extras = new HashMap<>();
        extras.put("com.welsanor.call.LinphoneManager.NEW_VOICEMAIL_COUNT", "" + count);
        AppSettings.sendLocalBroadcast(application, "com.welsanor.call.LinphoneManager.VOICEMAIL_NOTIFICATION_BROADCAST",
                extras);
    }

    /**
     * Stops the ringtone, vibration and headset player before answering, so they do not overlap
     * the call audio.
     */
    public void acceptCall(Call call, CallParams params) {
        stopRingingSound();
        ttsCleanup();
        call.acceptWithParams(params);
    }

    /**
     * Moves the voice-call and music streams one step in the same direction without showing volume
     * UI; a direction of 0 or more raises.
     */
    public void adjustVolume(int direction) {
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, 0);
    }

    /**
     * Returns false when there is no default proxy, the input cannot be normalized into a SIP
     * address, the network is unreachable (a toast is shown) or the invite throws (the dispatcher
     * is told). Video is requested only when the device is video capable and the caller asked for
     * it.
     */
    public boolean placeSipCall(SipInputSource input, boolean isVideoCall) {
        runTtsCleanupAsync();
        pendingDialInput = null;
        Transports transports = core.getTransports();
        Logger.d(transports.toString());
        String sipUri = input.getText().toString();
        input.getServer();
        if (core.getDefaultProxyConfig() == null) {
            return false;
        }
        Address address = core.getDefaultProxyConfig().normalizeSipUri(sipUri);
        if (address == null) {
            return false;
        }
        if (input.getDisplayedName() != null && !input.getDisplayedName().isEmpty()) {
            address.setDisplayName(input.getDisplayedName());
        }
        // configureCore sets the TLS port to -1 when the protocol preference is tls, so the call
        // address is forced onto TLS to match.
        if (transports.getTlsPort() == -1) {
            address.setTransport(TransportType.Tls);
        }
        if (core.isNetworkReachable()) {
            try {
                if (Version.isVideoCapable()) {
                    if (isVideoCall) {
                        CallManager.getInstance().inviteAddress(address, true);
                    } else {
                        CallManager.getInstance().inviteAddress(address, false);
                    }
                } else {
                    CallManager.getInstance().inviteAddress(address, false);
                }
                return true;
            } catch (CoreException e) {
                dispatcher.onInviteFailed();
                return false;
            }
        }
        Toast.makeText(application, getString(R.string.error_network_unreachable), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Adjusts both streams but shows the volume panel for only one. The music panel shows when
     * voice is at its maximum, or when voice is at 1 or less while music is above 1; otherwise the
     * voice panel shows. Example: voice at 5 of 5 shows music, voice at 1 with music at 3 shows
     * music, and voice at 3 of 5 shows voice.
     */
    public final void adjustVolumeWithRing(int direction) {
        int voiceVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        int maxVoiceVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int voiceFlags;
        int musicFlags;
        // Only one of the two streams shows the volume UI
        if (voiceVolume >= maxVoiceVolume || voiceVolume <= 1 && musicVolume > 1) {
            voiceFlags = 0;
            musicFlags = AudioManager.FLAG_SHOW_UI;
        } else {
            musicFlags = 0;
            voiceFlags = AudioManager.FLAG_SHOW_UI;
        }
        audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, voiceFlags);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction < 0 ? AudioManager.ADJUST_LOWER : AudioManager.ADJUST_RAISE, musicFlags);
    }

    /**
     * Runs ttsCleanup on a new thread, so placeSipCall does not wait for it.
     */
    public final void runTtsCleanupAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ttsCleanup();
            }
        }).start();
    }

    /**
     * Ringing used while another call is active. After the ringer policy check, vibration starts
     * only if no call is active by then and the ringer mode allows it. A new max-volume
     * ToneGenerator on the voice stream then plays the beep pattern from a background thread until
     * stopBeepAndVibration.
     */
    public final synchronized void startRingingWithVibration() {
        if (!RingerPolicy.getInstance().isRingAllowed(application)) {
            return;
        }
        boolean shouldVibrate = shouldVibrate();
        int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        updateGsmCallState();
        if (!hasActiveCall() && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON
                || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT))) {
            if (vibrator != null && shouldVibrate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    handler.postDelayed(vibrateRunnable, 1000L);
                } else {
                    vibrator.vibrate(new long[]{0L, 1000L, 1000L}, 1);
                }
            }
        }
        requestAudioFocus();
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        beepActive = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                playBeepLoop();
            }
        }).start();
    }

    /**
     * Puts back a call limit saved while a phone call was active, and resets the saved value to 0
     * so it is applied only once.
     */
    public final synchronized void restoreMaxCalls() {
        int maxCalls = savedMaxCalls;
        if (maxCalls == 0) {
            Logger.d("SIP calls are already allowed as no GSM call knowned to be running");
            return;
        }
        core.setMaxCalls(maxCalls);
        savedMaxCalls = 0;
    }

    public boolean isVideoAutoAccept() {
        return getBooleanPref(R.string.pref_video_automatically_accept_video_key, true);
    }

    /**
     * Marks the alert as external when the Alert-Info header is <External>, then routes audio to
     * the speaker and Bluetooth SCO. Playback happens only when the ringer is not silent: the
     * ringtone loops on the ring stream and starts once prepareAsync finishes. ringing is set
     * whenever playback was wanted, even if loading the URI failed, so stopRingingSound runs its
     * full teardown.
     */
    public void startHeadsetRinging() {
        RingtoneHelper.setExternalAlert(currentCall.getRemoteParams() != null
                && Objects.equals(currentCall.getRemoteParams().getCustomHeader("Alert-Info"), "<External>"));
        AudioManager audioManager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
        boolean needRinging = audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
        audioManager.isWiredHeadsetOn();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        Logger.d("need Ringing : %s", needRinging);
        if (needRinging) {
            headsetRingPlayer = new MediaPlayer();
            headsetRingPlayer.setOnPreparedListener(mediaPlayer -> {
                try {
                    headsetRingPlayer.start();
                } catch (Throwable tr) {
                    Logger.e(tr);
                }
            });
            headsetRingPlayer.setLooping(true);
            headsetRingPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            try {
                Uri ringtoneUri = RingtoneHelper.getRingtoneUri(application);
                Logger.d("start ringtone with %s", ringtoneUri);
                headsetRingPlayer.setDataSource(application, ringtoneUri);
                headsetRingPlayer.prepareAsync();
            } catch (Exception e) {
                Logger.e(e);
                if (headsetRingPlayer != null) {
                    headsetRingPlayer.release();
                    headsetRingPlayer = null;
                }
            }
            ringing = true;
        }
    }

    /**
     * On Android O and later the stream is mapped to audio attributes. DTMF shares the ringtone
     * attributes, and unmapped streams keep the player's defaults. Older versions use the legacy
     * stream type directly.
     */
    public final void setAudioStreamFor(MediaPlayer player, int stream) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (stream) {
                case AudioManager.STREAM_VOICE_CALL:
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                    break;
                case AudioManager.STREAM_DTMF:
                case AudioManager.STREAM_RING:
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    break;
                case AudioManager.STREAM_MUSIC:
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    break;
                case AudioManager.STREAM_ALARM:
                    player.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    break;
                default:
                    break;
            }
            return;
        }
        player.setAudioStreamType(stream);
    }

    public boolean isVideoAutoInitiate() {
        return getBooleanPref(R.string.pref_video_initiate_call_with_video_key, true);
    }

    /**
     * Initializes the audio and linphone core.
     */
    public final synchronized void startCore(Context context, String productName) {
        // Order matters. Bundled files are copied before the config reads them, the
        // network-monitor flag is forced in both rc files before the config is created, the
        // listener is added before start, and telecom setup comes after start. Any exception is
        // logged and leaves the manager with whatever was configured so far.
        try {
            copyRawResources();
            Factory.instance().getLoggingService().addListener(loggingListener);
            replaceConfigValue(hiddenLinphoneRcPath, "auto_net_state_mon", "1");
            replaceConfigValue(linphoneRcPath, "auto_net_state_mon", "1");
            Config conf = Factory.instance().createConfigWithFactory(hiddenLinphoneRcPath, linphoneRcPath);
            conf.setString("video", "displaytype", null);
            core = Factory.instance().createCoreWithConfig(conf, context);
            if (CallActions.isTelephonyBridgeEnabled()) {
                resetAllStates();
            }
            core.addListener(coreListener);
            core.getConfig().setInt("sip", "store_auth_info", 0);
            enableDebugLogging(core, true);
            // Fallback user-agent version, used only when the package lookup fails.
            String versionName = "3.1.13";
            try {
                application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
                versionName = getAppVersionName();
            } catch (Throwable e) {
            }
            core.reloadVideoDevices();
            core.setUserAgent(productName + "/Android", versionName);
            core.setIpv6Enabled(getBooleanPref(R.string.pref_ipv6_key, false));
            core.setZrtpSecretsFile(filesDir + "/zrtp_secrets");
            // The core is given no ring file; this class's own ringing paths play the ringtone
            // instead.
            core.setRing(null);
            core.setRingback(ringbackPath);
            core.setRootCa(rootCaPath);
            core.setPlayFile(null);
            // These devices default the video UI to off, unless the user already set the
            // preference.
            if (AppSettings.isKyoceraNp501kc() || FeatureFlags.isSpecialDevice() || FeatureFlags.isOemDevice()) {
                setVideoUiDefaultIfUnset(application, core, false);
            }
            // A missing or incomplete configuration is only logged, so the core can still start.
            // Exceptions other than LinphoneException go to the outer catch and skip the start.
            try {
                configureCore();
            } catch (LinphoneException e) {
                Logger.w(e, "no config ready yet");
            }
            core.setAutoIterateEnabled(true);
            // Both receivers are unregistered in destroyCore.
            IntentFilter intentFilter = new IntentFilter("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.intent.action.SCREEN_OFF");
            application.registerReceiver(keepAliveReceiver, intentFilter);
            IntentFilter headsetIntentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            headsetIntentFilter.addAction("android.intent.action.HEADSET_PLUG");
            application.registerReceiver(headsetReceiver, headsetIntentFilter);
            enableDebugLogging(core, true);
            // The fixed 10000–20000 range already set in applyPortRanges is applied again here for
            // audio and video.
            core.setAudioPortRange(10000, 20000);
            core.setVideoPortRange(10000, 20000);
            core.setNortpTimeout(Integer.MAX_VALUE);
            // TLS server certificates and names are checked against the root CA file copied into
            // app storage.
            core.verifyServerCertificates(true);
            core.verifyServerCn(true);
            core.setVideoPreviewEnabled(true);
            core.setVideoCaptureEnabled(true);
            core.setVideoDisplayEnabled(true);
            for (PayloadType pt : core.getVideoPayloadTypes()) {
                if ("H264".equals(pt.getMimeType())) {
                    pt.setNumber(109);
                }
            }
            // The call-rate preference defaults to 1, or to 0 on OEM devices.
            CallRateManager.applyCallRate(
                    prefs.getInt(application.getString(R.string.pref_call_rate), !FeatureFlags.isOemDevice() ? 1 : 0),
                    core);
            vibrateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (vibrator != null) {
                        // Pattern: no initial wait, 1000 ms on, 1000 ms off. Repeat index 1 loops
                        // back to the on segment, so it vibrates once every two seconds until
                        // cancelled.
                        long[] pattern = {0L, 1000L, 1000L};
                        vibrator.vibrate(pattern, 1);
                    }
                }
            };
            // Started before telecom setup, because createPhoneAccount reads the default account
            // from the running core.
            core.start();
            if (PreferenceManager.getDefaultSharedPreferences(application)
                    .getBoolean(getString(R.string.pref_headset_call_control), true)) {
                initializeTelecomManager();
            }
            core.setNativeRingingEnabled(true);
            core.setRing(null);
            core.setRingDuringIncomingEarlyMedia(false);
            Logger.i("TTS Initialize ");
            Logger.i("TTS ttsAnnouncementOngoing %s", ttsAnnouncementOngoing);
            // Created last; its listener may speak an announcement that was requested before the
            // engine was ready.
            tts = new SpeechAnnouncer(application, ttsListener);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e, "Cannot start linphone");
        } finally {
            // Runs even when startup failed above.
            if (FeatureFlags.isSpecialDevice() || FeatureFlags.isOemDevice()) {
                setVideoUiDefaultIfUnset(application, core, false);
            }
        }
    }

    /**
     * Applies the attributes that match the stream. A null ringtone is only logged, and streams
     * not listed here, music included, keep the ringtone's defaults.
     */
    public final void setRingtoneAudioAttributes(Ringtone ringtone, int stream) {
        if (ringtone == null) {
            Logger.i("ringtonePlayer is null");
            return;
        }
        switch (stream) {
            case AudioManager.STREAM_VOICE_CALL:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                break;
            case AudioManager.STREAM_RING:
            case AudioManager.STREAM_DTMF:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                break;
            case AudioManager.STREAM_ALARM:
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                break;
            default:
                break;
        }
    }

    /**
     * Process incoming state
     */
    public synchronized void startRinging() {
        // Full ringing with a Ringtone: decide on vibration, then set up and play the ringtone
        // once. Returns at once when silentRing is set and the code is not 2 or 3.
        boolean vgRinging = ringtoneCode == 2 || ringtoneCode == 3;
        if (silentRing && !vgRinging) {
            return;
        }
        boolean proceedRinger = RingerPolicy.getInstance().isRingAllowed(application);
        boolean needsSharpAosFix = Build.MODEL.equalsIgnoreCase("702SH")
                && Build.MANUFACTURER.equalsIgnoreCase("SHARP");
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        boolean mannerMode = false;
        // The zen_mode setting is checked only on one device model, and only when the interruption
        // filter allows everything; a value above 3 then forces vibration on.
        if (nm == null || nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            Logger.d(Build.MODEL + ", " + Build.DEVICE + ", " + Build.MANUFACTURER);
            if (needsSharpAosFix) {
                try {
                    int zenMode = Settings.Global.getInt(application.getContentResolver(), "zen_mode");
                    Logger.d("zen_mode = " + zenMode);
                    mannerMode = zenMode > 3;
                    if (mannerMode) {
                        Logger.d("zen_mode > 3, unknown. (" + zenMode + "). Standard Manner mode on");
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Logger.i("Cannot find zen_mode");
                    e.printStackTrace();
                }
            }
        }
        boolean vibrate = mannerMode || CallManager.isVibrateForCallEnabled(application);
        // On special devices the ringer policy alone decides vibration, overriding the value
        // above.
        if (FeatureFlags.isSpecialDevice()) {
            vibrate = RingerPolicy.getInstance().isVibrateAllowed(application);
        }
        try {
            int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            updateGsmCallState();
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                    || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON
                    || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT)) {
                if (vibrator != null && vibrate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        handler.postDelayed(vibrateRunnable, 1000L);
                    } else {
                        vibrator.vibrate(new long[]{0L, 1000L, 1000L}, 1);
                    }
                }
            }
            boolean isRingEnable = prefs.getBoolean(getString(R.string.pref_always_ring_for_urgent_call), true);
            // currentCall is dereferenced here without a null check.
            RingtoneHelper.setExternalAlert(currentCall.getRemoteParams() != null
                    && Objects.equals(currentCall.getRemoteParams().getCustomHeader("Alert-Info"), "<External>"));
            // Skipped when a ringtone is already set (already ringing) or the policy forbids
            // ringing. Levels are saved before any volume or mode change, so restoreVolumes can
            // undo them.
            if (ringtone == null && proceedRinger) {
                saveRingLevels();
                ringtone = dispatcher.getRingtone();
                // A null from the dispatcher returns before ringtoneCode is reset, so the code
                // stays set for the next attempt.
                if (ringtone == null) {
                    Logger.i("Ringtone Player is not available");
                    return;
                }
                ringtoneStream = AudioManager.STREAM_RING;
                // Urgent case: the phone line is ringing, urgent ring is supported, the code is 2
                // or 3 and the always-ring preference is on, so the ringtone moves to the alarm
                // stream.
                if (isGsmRinging() && FeatureFlags.supportsUrgentRing() && vgRinging && isRingEnable) {
                    ringtoneStream = AudioManager.STREAM_ALARM;
                }
                // The audio mode switches to ringtone only when there is no other SIP call and no
                // phone call, leaving an ongoing call's audio mode alone.
                boolean hasOtherCalls = CallActions.getCallsForCore(core).size() > 0;
                if (!hasOtherCalls && !CallManager.isGsmCallInProgress(application)) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                if (!FeatureFlags.isRingtoneSupported(application) || !hasOtherCalls) {
                    setRingtoneAudioAttributes(ringtone, ringtoneStream);
                }
                // With the health-care feature, urgent codes raise the chosen stream to maximum;
                // otherwise any earlier snapshot is restored.
                if (healthCareFeature) {
                    if (vgRinging && isRingEnable) {
                        setAllRingToMax();
                    } else {
                        restoreVolumes();
                    }
                }
                if (ringtone != null) {
                    // Set before the thread starts, so playRingtoneLoop does not exit on its first
                    // check.
                    ringing = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playRingtoneLoop();
                        }
                    }).start();
                }
            } else {
                Logger.d("already ringing");
            }
        } catch (Exception e) {
            Logger.e(e, "cannot handle incoming call");
        }
        // Reached after success, after the already-ringing case and after caught exceptions.
        ringtoneCode = 0;
    }

    /**
     * A SIP call can't run beside a phone (GSM) call: it is held while one is active.
     */
    public final void pauseIfRunning(Call call) {
        // isGsmCallIdle is also false when no manager is registered, so the call is paused in that
        // case too.
        if (!isGsmCallIdle() && CallActions.getRunningCalls().contains(call)) {
            call.pause();
        }
    }

    public final boolean isProblematicDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("HMD Global") && Build.MODEL.equalsIgnoreCase("Nokia 7.2");
    }

    /**
     * Process incoming state by media player
     */
    public synchronized void startRingingWithMediaPlayer() {
        // MediaPlayer variant of startRinging with the same silence, vibration and stream rules.
        // The differences: vibration starts only when no other call is active, and the repeat
        // limit depends on that.
        boolean vgRinging = ringtoneCode == 2 || ringtoneCode == 3;
        if (silentRing && !vgRinging) {
            return;
        }
        boolean proceedRinger = RingerPolicy.getInstance().isRingAllowed(application);
        boolean needsSharpAosFix = Build.MODEL.equalsIgnoreCase("702SH")
                && Build.MANUFACTURER.equalsIgnoreCase("SHARP");
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        boolean mannerMode = false;
        if (nm == null || nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            Logger.d(Build.MODEL + ", " + Build.DEVICE + ", " + Build.MANUFACTURER);
            if (needsSharpAosFix) {
                try {
                    int zenMode = Settings.Global.getInt(application.getContentResolver(), "zen_mode");
                    Logger.d("zen_mode = " + zenMode);
                    mannerMode = zenMode > 3;
                    if (mannerMode) {
                        Logger.d("zen_mode > 3, unknown. (" + zenMode + "). Standard Manner mode on");
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Logger.i("Cannot find zen_mode");
                    e.printStackTrace();
                }
            }
        }
        boolean vibrate = mannerMode || CallManager.isVibrateForCallEnabled(application);
        if (FeatureFlags.isSpecialDevice()) {
            vibrate = RingerPolicy.getInstance().isVibrateAllowed(application);
        }
        try {
            int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            updateGsmCallState();
            boolean haveCurrentCall = hasActiveCall();
            if (!haveCurrentCall && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                    || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON
                    || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT))) {
                if (vibrator != null && vibrate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        handler.postDelayed(vibrateRunnable, 1000L);
                    } else {
                        vibrator.vibrate(new long[]{0L, 1000L, 1000L}, 1);
                    }
                }
            }
            boolean isRingEnable = prefs.getBoolean(getString(R.string.pref_always_ring_for_urgent_call), true);
            if (ringtonePlayer == null && proceedRinger) {
                saveRingLevels();
                ringtonePlayer = new MediaPlayer();
                ringtoneStream = AudioManager.STREAM_RING;
                if (isGsmRinging() && FeatureFlags.supportsUrgentRing() && vgRinging && isRingEnable) {
                    ringtoneStream = AudioManager.STREAM_ALARM;
                }
                boolean hasOtherCalls = CallActions.getCallsForCore(core).size() > 0;
                if (!hasOtherCalls && !CallManager.isGsmCallInProgress(application)) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setMode(AudioManager.MODE_RINGTONE);
                }
                if (!FeatureFlags.isRingtoneSupported(application) || !hasOtherCalls) {
                    setAudioStreamFor(ringtonePlayer, ringtoneStream);
                }
                if (healthCareFeature) {
                    if (vgRinging && isRingEnable) {
                        setAllRingToMax();
                    } else {
                        restoreVolumes();
                    }
                }
                // The player has no data source until the delegate's onMediaPlayerReady sets one.
                // prepare then runs synchronously; if no source was set it throws, and the error
                // is only logged.
                dispatcher.onMediaPlayerReady(ringtonePlayer);
                // Example: with another call active, maxRingRepeats of 2 gives two plays;
                // otherwise the ringtone repeats until stopped.
                if (haveCurrentCall) {
                    maxRingRepeats = 2;
                } else {
                    maxRingRepeats = Integer.MAX_VALUE;
                }
                ringRepeatCount = 0;
                ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // replay until the repeat limit is reached
                        if (ringRepeatCount < maxRingRepeats) {
                            ringtonePlayer.start();
                            ringRepeatCount++;
                        }
                    }
                });
                ringtonePlayer.prepare();
                ringtonePlayer.start();
                ringRepeatCount++;
            } else {
                Logger.d("already ringing");
            }
        } catch (Exception e) {
            Logger.e(e, "cannot handle incoming call");
        }
        // Set even when setup failed or the policy skipped ringing, so stopRingingSound always
        // does its full teardown afterwards.
        ringing = true;
        ringtoneCode = 0;
    }

    /**
     * Load ringtone header and set respective ringtone
     */
    public final void loadRingtoneHeader(Call call) {
        // Nothing happens without remote parameters.
        CallParams params = call.getRemoteParams();
        if (params == null) {
            return;
        }
        String username = call.getRemoteAddress().getUsername();
        // The header is stored per remote username and read back from SipHeaderStore, so the value
        // used comes from the store, not directly from this call's parameters.
        SipHeaderStore.getInstance().putHeader(username, "X-NC-Ringtone", params.getCustomHeader("X-NC-Ringtone"));
        String header = SipHeaderStore.getInstance().getHeader(username, "X-NC-Ringtone");
        // An empty or missing value leaves ringtoneCode as it was; a non-numeric one is logged and
        // ignored.
        if (header != null && !header.equals("")) {
            try {
                ringtoneCode = Integer.parseInt(header);
            } catch (NumberFormatException e) {
                Logger.w("Invalid X-NC-Ringtone header: %s", header);
            }
        }
    }

    /**
     * Clears beepActive before stopping the generator, so the beep thread exits at its next check.
     * The vibrator and any pending delayed vibration are cancelled whether or not beeping was
     * active.
     */
    public final void stopBeepAndVibration() {
        ToneGenerator generator = toneGenerator;
        if (generator != null && beepActive) {
            beepActive = false;
            generator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        handler.removeCallbacks(vibrateRunnable);
    }

    /**
     * Needs permission code 12 and a registered manager; otherwise both flags keep their old
     * values. Ringing and off-hook both count as an active phone call.
     */
    public void updateGsmCallState() {
        if (PermissionUtils.hasPermission(application, 12)) {
            LinphoneManager manager = instance;
            if (manager != null) {
                TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
                manager.gsmCallActive = tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
                setGsmRinging(tm.getCallState() == TelephonyManager.CALL_STATE_RINGING);
            }
        }
    }

    /**
     * When nothing is ringing, only vibration is cancelled and the header-driven ring level
     * restored. Otherwise ringing is cleared before the Ringtone is stopped, so playRingtoneLoop
     * cannot restart it. That stop runs on its own thread, which also nulls the field.
     */
    public synchronized void stopRingingSound() {
        if (!ringing) {
            if (vibrator != null) {
                vibrator.cancel();
            }
            handler.removeCallbacks(vibrateRunnable);
            restoreAcuteRingLevel();
            return;
        }
        if (ringtonePlayer != null) {
            restoreVolumesDirect();
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
        if (headsetRingPlayer != null) {
            headsetRingPlayer.stop();
            headsetRingPlayer.release();
            headsetRingPlayer = null;
        }
        ringing = false;
        if (ringtone != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Logger.d("Stop Ringing..");
                    ringtone.stop();
                    ringtone = null;
                }
            }).start();
        }
        if (healthCareFeature) {
            Logger.i("mHasHealthCareFeature: " + healthCareFeature);
            restoreVolumes();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        handler.removeCallbacks(vibrateRunnable);
        // Recorder controls are stopped and the header-driven level restored last, after every
        // player is released.
        CallRecorder.controls.stop(null, true);
        restoreAcuteRingLevel();
    }

    /**
     * Each proxy has registration, publishing and quality reporting turned off and committed with
     * done() before all proxies and credentials are removed.
     */
    public void clearAllSipAccount() {
        Log.d("LinphoneManager", "clearAllSipAccount");
        for (ProxyConfig config : core.getProxyConfigList()) {
            config.edit();
            config.setPublishEnabled(false);
            config.setQualityReportingEnabled(false);
            config.setRegisterEnabled(false);
            config.done();
        }
        core.clearAllAuthInfo();
        core.clearProxyConfig();
    }

    /**
     * Gets whether a SIP call is ongoing or the GSM state is busy.
     */
    public boolean hasActiveCall() {
        List<Call> calls;
        if (core == null) {
            calls = null;
        } else {
            calls = CallActions.getCallsInStates(core,
                    Arrays.asList(Call.State.StreamsRunning, Call.State.OutgoingInit, Call.State.OutgoingProgress,
                            Call.State.OutgoingRinging, Call.State.Connected, Call.State.OutgoingEarlyMedia,
                            Call.State.IncomingEarlyMedia));
        }
        return !isGsmCallIdle() || calls != null && calls.size() > 0;
    }

    /**
     * A null network means no tunnel. The always mode needs it, and the 3G-only mode needs it on
     * any non-Wi-Fi network; other modes, auto included, return false.
     */
    public final boolean isTunnelNeeded(NetworkInfo info) {
        if (info == null) {
            Logger.d("No connectivity: tunnel should be disabled");
            return false;
        }
        String pref = getStringPrefOrDefault(R.string.pref_tunnel_mode_key, R.string.default_tunnel_mode_entry_value);
        if (getString(R.string.tunnel_mode_entry_value_always).equals(pref)) {
            return true;
        }
        if (info.getType() != ConnectivityManager.TYPE_WIFI
                && getString(R.string.tunnel_mode_entry_value_3G_only).equals(pref)) {
            Logger.d("need tunnel: 'no wifi' connection");
            return true;
        }
        return false;
    }

    public final void onCallCleanup() {}

    /**
     * Copies sound and config resources to application storage.
     */
    public final void copyRawResources() throws IOException {
        copyRawResourceIfMissing(R.raw.oldphone_mono, oldPhonePath);
        copyRawResourceIfMissing(R.raw.ringback, ringbackPath);
        copyRawResourceIfMissing(R.raw.toy_mono, toyAltPath);
        copyRawResourceIfMissing(R.raw.oldphone_mono, oldPhoneAltPath);
        copyRawResourceIfMissing(R.raw.toy_mono, toyPath);
        copyRawResource(R.raw.linphonerc, new File(linphoneRcPath).getName());
        copyRawResourceIfMissing(R.raw.rootca, new File(rootCaPath).getName());
    }

    /**
     * Same vibration decision as in startRinging: the zen_mode check on one device model, the
     * vibrate-for-call setting, and on special devices the ringer policy alone.
     */
    public final boolean shouldVibrate() {
        boolean needsSharpAosFix = Build.MODEL.equalsIgnoreCase("702SH")
                && Build.MANUFACTURER.equalsIgnoreCase("SHARP");
        NotificationManager nm = application.getSystemService(NotificationManager.class);
        boolean mannerMode = false;
        if (nm == null || nm.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            Logger.d(Build.MODEL + ", " + Build.DEVICE + ", " + Build.MANUFACTURER);
            if (needsSharpAosFix) {
                try {
                    int zenMode = Settings.Global.getInt(application.getContentResolver(), "zen_mode");
                    Logger.d("zen_mode = " + zenMode);
                    mannerMode = zenMode > 3;
                    if (mannerMode) {
                        Logger.d("zen_mode > 3, unknown. (" + zenMode + "). Standard Manner mode on");
                    }
                } catch (Settings.SettingNotFoundException e) {
                    Logger.i("Cannot find zen_mode");
                    e.printStackTrace();
                }
            }
        }
        boolean toVibrate = mannerMode || CallManager.isVibrateForCallEnabled(application);
        return FeatureFlags.isSpecialDevice() ? RingerPolicy.getInstance().isVibrateAllowed(application) : toVibrate;
    }

    /**
     * Copies a raw resource to application storage.
     */
    public final void copyRawResource(int raw, String destination) throws IOException {
        FileOutputStream outputStream = application.openFileOutput(destination, Context.MODE_PRIVATE);
        InputStream inputStream = resources.openRawResource(raw);
        byte[] data = new byte[8048];
        int nbRead;
        while ((nbRead = inputStream.read(data)) != -1) {
            outputStream.write(data, 0, nbRead);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    public void logRingLevels() {
        Logger.d("previousDTMFRingLevel is " + dtmfRingLevel
                + "\n previousRINGRingLevel is" + ringLevel
                + "\n previousSYSTEMRingLevel is " + systemRingLevel
                + "\n previousVOICERingLevel is " + voiceRingLevel
                + "\n previousALARMRingLevel is " + alarmRingLevel
                + "\n previousNOTIFICATIONRingLevel is " + notificationRingLevel
                + "\n previousMUSICRingLevel is  " + musicRingLevel
                + "\n previousMode is  " + previousRingerMode);
    }

    /**
     * Copies a raw resource to application storage if it is missing.
     */
    public final void copyRawResourceIfMissing(int raw, String destPath) throws IOException {
        File file = new File(destPath);
        if (!file.exists()) {
            copyRawResource(raw, file.getName());
        }
    }

    /**
     * No-op without a core or tunnel support; otherwise SIP over the tunnel is switched on or off
     * according to isTunnelNeeded.
     */
    public void updateTunnel(NetworkInfo networkInfo) {
        if (core == null || !core.tunnelAvailable()) {
            return;
        }
        if (isTunnelNeeded(networkInfo)) {
            Logger.d("Tunnel need to be activated");
            core.getTunnel().setSipEnabled(true);
            return;
        }
        Logger.d("Tunnel should not be used");
        String tunnelMode = getStringPrefOrDefault(R.string.pref_tunnel_mode_key,
                R.string.default_tunnel_mode_entry_value);
        core.getTunnel().setSipEnabled(false);
        getString(R.string.tunnel_mode_entry_value_auto).equals(tunnelMode);
    }

    /**
     * Only on API 25 and later. The account address is the default account identity, else the
     * primary contact, else a fixed fallback SIP URI. The account is self-managed, SIP-only and
     * registered with telecom. Any exception returns null, which leaves telecom disabled.
     */
    public final PhoneAccount createPhoneAccount(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            try {
                Logger.i("[Telecom Helper] createAccount");
                PhoneAccountHandle handle = new PhoneAccountHandle(
                        new ComponentName(context, TelecomConnectionService.class), context.getPackageName());
                Account account = core.getDefaultAccount();
                String identity = null;
                if (account != null) {
                    Address address = account.getParams().getIdentityAddress();
                    if (address != null) {
                        identity = address.asStringUriOnly();
                    }
                }
                if (identity == null) {
                    Address primaryAddress = core.createPrimaryContactParsed();
                    if (primaryAddress != null) {
                        identity = primaryAddress.asStringUriOnly();
                    }
                }
                if (identity == null) {
                    identity = "sip:linphone.android@sip.linphone.org";
                }
                Logger.i("[Telecom Helper] final identity : %s", identity);
                Uri managedAddress = Uri.parse(identity);
                PhoneAccount phoneAccount = PhoneAccount.builder(handle, context.getString(R.string.app_name))
                        .setAddress(managedAddress)
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .setHighlightColor(context.getColor(R.color.colorPrimary))
                        .setSupportedUriSchemes(Collections.singletonList(PhoneAccount.SCHEME_SIP))
                        .build();
                telecomManager.registerPhoneAccount(phoneAccount);
                Logger.d("[Telecom Helper] Phone account created: %s", phoneAccount);
                return phoneAccount;
            } catch (UnsupportedOperationException use) {
                Logger.i("[Telecom Helper] Unsupported Operation Exception: %s", use);
                return null;
            } catch (Exception e) {
                Logger.i("[Telecom Helper] Exception: %s", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Does nothing unless a phone account exists. The incoming extras carry the caller address,
     * Call-ID and display name from buildTelecomExtras.
     */
    public final void startTelecomIncomingCall(Call call) {
        if (isTelecomEnabled()) {
            Logger.v("[Telecom Helper] Incoming call received from %s, using account handle %s",
                    call.getRemoteAddress().asStringUriOnly(), phoneAccount.getAccountHandle());
            Bundle extras = new Bundle();
            extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, buildTelecomExtras(call));
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount.getAccountHandle());
            telecomManager.addNewIncomingCall(phoneAccount.getAccountHandle(), extras);
        }
    }

    /**
     * Volume keys are handled here only with a wired headset; returns true when the key was
     * consumed.
     */
    public boolean handleVolumeKey(int keyCode) {
        if (!AppSettings.isWiredHeadsetOn2(application)) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            adjustVolumeWithRing(1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            adjustVolumeWithRing(-1);
            return true;
        }
        return false;
    }

    public void onCoreStarted() {}

    /**
     * Placed through telecom with the remote SIP URI; does nothing unless a phone account exists.
     */
    public final void startTelecomOutgoingCall(Call call) {
        if (isTelecomEnabled()) {
            Logger.v("[Telecom Helper] Outgoing call started to %s, using account handle  %s",
                    call.getRemoteAddress().asStringUriOnly(), phoneAccount.getAccountHandle());
            Bundle extras = new Bundle();
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, buildTelecomExtras(call));
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccount.getAccountHandle());
            telecomManager.placeCall(Uri.parse(call.getRemoteAddress().asStringUriOnly()), extras);
        }
    }

    /**
     * Three rounds of two beeps: each beep waits 500 ms first, and each round ends with a 2000 ms
     * pause, so a full run sleeps about 9 seconds in total. It returns as soon as beepActive is
     * false and stops on interruption.
     */
    public final void playBeepLoop() {
        for (int round = 0; round < 3; round++) {
            try {
                for (int beep = 0; beep < 2; beep++) {
                    if (!beepActive) {
                        return;
                    }
                    Thread.sleep(500L);
                    ToneGenerator generator = toneGenerator;
                    if (generator != null && beepActive) {
                        generator.startTone(beepTone, beepDuration);
                    }
                }
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                Logger.i("playBeep interrupted");
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * Unregisters and forgets the phone account when there is one.
     */
    public void disableTelecomManager() {
        Logger.i("disableTelecomManager");
        if (isTelecomEnabled()) {
            unregisterTelecomAccount();
            phoneAccount = null;
        }
        isTelecomEnabled();
    }

    /**
     * Respects the system dial-tone setting, and plays the tone if that setting is missing. Needs
     * a core.
     */
    public void playDtmfTone(ContentResolver resolver, char digit) {
        try {
            if (Settings.System.getInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING) == 0) {
                return;
            }
        } catch (Settings.SettingNotFoundException e) {
        }
        Core core = getCore();
        if (core != null) {
            core.playDtmf(digit, -1);
        }
    }

    /**
     * Called from destroy under the class lock. stopping is set first, and stop errors are only
     * logged. The finally block always unregisters the receivers, shuts down TTS and clears both
     * the core and the singleton.
     */
    public final void destroyCore() {
        try {
            stopping = true;
            core.stop();
            core.removeListener(coreListener);
            Factory.instance().getLoggingService().removeListener(loggingListener);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                application.unregisterReceiver(instance.keepAliveReceiver);
                application.unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (tts != null) {
                tts.shutdown();
            }
            core = null;
            instance = null;
        }
    }

    /**
     * The tone generator is created once, at volume 60. A Call-ID added through
     * suppressEndCallTone skips one tone and is then removed; an empty ID is never suppressed.
     * Otherwise a single 500 ms vibration (when allowed) and a 500 ms tone play.
     */
    public void playEndCallTone(String callId) {
        if (endCallTone == null) {
            endCallTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60);
        }
        if (!callId.isEmpty() && suppressedEndTones.contains(callId)) {
            Logger.d("Won't play end call tone");
        } else {
            boolean shouldVibrate = shouldVibrate();
            int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                    || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && (vibrateSetting == AudioManager.VIBRATE_SETTING_ON
                    || vibrateSetting == AudioManager.VIBRATE_SETTING_ONLY_SILENT)) {
                if (vibrator != null && shouldVibrate) {
                    vibrator.vibrate(new long[]{0L, 500L}, -1);
                }
            }
            endCallTone.startTone(41, 500);
            Logger.d("Played end call tone");
        }
        if (!callId.isEmpty()) {
            suppressedEndTones.remove(callId);
        }
    }

    public void suppressEndCallTone(String callId) {
        suppressedEndTones.add(callId);
    }

    /**
     * Polls every 2 seconds, restarting the ringtone whenever it has stopped while ringing is
     * true, and returns once ringing is false. Exceptions, interruption included, end the loop
     * after being printed.
     */
    public final void playRingtoneLoop() {
        Logger.d("Play Ringtone");
        try {
            while (true) {
                Ringtone current = ringtone;
                if (current != null && ringing && !current.isPlaying()) {
                    ringtone.play();
                }
                Logger.d("Ringning..., isRinging: " + ringing);
                if (!ringing) {
                    return;
                }
                Thread.sleep(2000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only H264 can be enabled. Since && binds tighter than ||, it is on when video is enabled by
     * default, or when the video UI preference and H264 support are both on.
     */
    public void configurePayloadType(PayloadType payloadType) {
        String mimeType = payloadType.getMimeType();
        boolean enableVideo = FeatureFlags.isVideoEnabledByDefault(application)
                || prefs.getBoolean(getString(R.string.pref_enable_disable_video_ui), false)
                && CodecSupport.isH264Enabled(application);
        payloadType.enable("H264".equals(mimeType) ? enableVideo : false);
    }

    /**
     * Outgoing calls put the remote URI as the call-back number, and incoming calls put it as the
     * incoming address. Call-ID and display name are added for both.
     */
    public final Bundle buildTelecomExtras(Call call) {
        Bundle extras = new Bundle();
        Address address = call.getRemoteAddress();
        if (call.getDir() == Call.Dir.Outgoing) {
            extras.putString(TelecomManager.EXTRA_CALL_BACK_NUMBER, call.getRemoteAddress().asStringUriOnly());
        } else {
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.parse(address.asStringUriOnly()));
        }
        extras.putString("Call-ID", call.getCallLog().getCallId());
        extras.putString("DisplayName", call.getRemoteAddress().getDisplayName());
        return extras;
    }

    /**
     * Looks up by ID only on API 25 and later; below that, or with no match, returns null.
     */
    public SipAccount findSipAccount(String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            for (SipAccount account : sipAccounts) {
                if (account.getId().equals(id)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * Needs Android O and permission code 12. Returns the self-managed account whose handle points
     * at TelecomConnectionService, or null when none is found or the lookup is refused.
     */
    public final PhoneAccount findPhoneAccount(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (PermissionUtils.hasPermission(application, 12)) {
                try {
                    List<PhoneAccountHandle> handles = telecomManager.getSelfManagedPhoneAccounts();
                    ComponentName componentName = new ComponentName(context, TelecomConnectionService.class);
                    PhoneAccount phoneAccount = null;
                    for (PhoneAccountHandle phoneAccountHandle : handles) {
                        PhoneAccount candidate = telecomManager.getPhoneAccount(phoneAccountHandle);
                        if (componentName.equals(phoneAccountHandle.getComponentName())) {
                            phoneAccount = candidate;
                            Logger.v("[Telecom Helper] Found existing phone account: $phoneAccount");
                            break;
                        }
                    }
                    if (phoneAccount == null) {
                        Logger.w("[Telecom Helper] Existing phone account not found");
                    }
                    return phoneAccount;
                } catch (SecurityException se) {
                    Logger.w("[Telecom Helper] Can't check phone accounts: %s", se.toString());
                    return null;
                }
            }
            Logger.i("[Telecom Helper] Can't search for existing phone account, missing permission(s)");
        }
        return null;
    }

    /**
     * Ends the ongoing GSM call through the hidden telephony interface.
     */
    public void endGsmCall() {
        TelephonyManager tm = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Method method = Class.forName(tm.getClass().getName())
                    .getDeclaredMethod("getITelephony", (Class<?>[]) null);
            method.setAccessible(true);
            telephony = (ITelephony) method.invoke(tm, (Object[]) null);
            telephony.getClass().getMethod("endCall").invoke(telephony);
        } catch (Exception e) {
        }
    }

    /**
     * Snapshot used by restoreVolumes; taken right before the ringing paths change the audio mode
     * or volumes.
     */
    public void saveRingLevels() {
        Logger.d("Getting all ring level");
        dtmfRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
        ringLevel = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        systemRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        voiceRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        alarmRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        notificationRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
        musicRingLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        previousRingerMode = audioManager.getRingerMode();
        logRingLevels();
    }

    /**
     * Validates the port preferences; the core always uses the fixed port ranges.
     */
    public final void applyPortRanges() throws NumberFormatException {
        // The default port strings must be numeric. Otherwise NumberFormatException leaves
        // configureCore, and startCore's outer catch skips starting the core.
        int audioPortDefaultValue = Integer.parseInt(getString(R.string.default_audio_port));
        int videoPortDefaultValue = Integer.parseInt(getString(R.string.default_video_port));
        String audioPortSetting = getStringPrefWithDefault(R.string.pref_audio_port_key,
                String.valueOf(audioPortDefaultValue));
        String videoPortSetting = getStringPrefWithDefault(R.string.pref_video_port_key,
                String.valueOf(videoPortDefaultValue));
        if (audioPortSetting.contains("-")) {
            try {
                Integer.parseInt(audioPortSetting.split("-")[0]);
                Integer.parseInt(audioPortSetting.split("-")[1]);
            } catch (RuntimeException ignore) {
            }
        } else {
            try {
                Integer.parseInt(audioPortSetting);
            } catch (NumberFormatException ignore) {
            }
        }
        if (videoPortSetting.contains("-")) {
            try {
                Integer.parseInt(videoPortSetting.split("-")[0]);
                Integer.parseInt(videoPortSetting.split("-")[1]);
            } catch (RuntimeException ignore) {
            }
        } else {
            try {
                Integer.parseInt(videoPortSetting);
            } catch (NumberFormatException ignore) {
            }
        }
        core.setAudioPortRange(10000, 20000);
        core.setVideoPortRange(10000, 20000);
    }

    public RegistrationState getRegistrationState() {
        return registrationState;
    }

    /**
     * Needs a non-empty username, password and domain; otherwise logs and returns null. Unlike
     * configureAccount, the proxy is always the domain, no explicit route is set, and the new
     * config always becomes the default.
     */
    public ProxyConfig registerSipAccount(String username, String password, String domain, boolean isDefault) {
        if (username != null && !username.isEmpty() && password != null && !password.isEmpty() && domain != null
                && !domain.isEmpty()) {
            AuthInfo authInfo = Factory.instance().createAuthInfo(username, username, password, null, null, domain);
            core.addAuthInfo(authInfo);
            String serverPort = getStringPrefWithDefault(R.string.pref_server_port_key, "");
            String identity = "sip:" + username + "@" + domain + (serverPort.length() > 0 ? ":" + serverPort : "");
            String server = "sip:" + domain + (serverPort.length() > 0 ? ":" + serverPort : "");
            String route;
            if ("tls".equals(PreferenceManager.getDefaultSharedPreferences(application)
                    .getString(getString(R.string.pref_protocol_key), ""))) {
                route = "<" + server + ";transport=tls>";
                identity = identity + ";transport=tls";
            } else {
                route = "<" + server + ";transport=tcp>";
            }
            ProxyConfig proxyConfig = core.createProxyConfig();
            proxyConfig.setIdentityAddress(Factory.instance().createAddress(identity));
            proxyConfig.setServerAddr(route);
            proxyConfig.setQualityReportingInterval(10);
            proxyConfig.setQualityReportingCollector(null);
            proxyConfig.setQualityReportingEnabled(true);
            proxyConfig.setPushNotificationAllowed(false);
            proxyConfig.setRemotePushNotificationAllowed(false);
            core.addProxyConfig(proxyConfig);
            core.setDefaultProxyConfig(proxyConfig);
            return proxyConfig;
        }
        Log.e("LinphoneManager", "Fail to register sip account: Invalid Argument");
        return null;
    }

    /**
     * Dispatches the core events to the delegate and the registered listeners.
     */
    public class CallEventDispatcher implements LinphoneListener.CoreListener {
        public final LinphoneListener.CoreListener delegate;

        public CallEventDispatcher(LinphoneListener.CoreListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onCallEvent(Call call, boolean isNewCall, String message) {
            LinphoneListener.CallEventListener listener = delegate;
            if (listener != null) {
                listener.onCallEvent(call, isNewCall, message);
            }
            for (LinphoneListener.CallEventListener eventListener
                    : getListenersOfClass(LinphoneListener.CallEventListener.class)) {
                eventListener.onCallEvent(call, isNewCall, message);
            }
        }

        @Override
        public void onCallStateChanged2(Call call, Call.State state, String message) {
            // Run on main thread.
            if (delegate != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        delegate.onCallStateChanged2(call, state, message);
                    }
                });
            }
            // Listeners are selected now, but each one is posted separately to handler after the
            // delegate's post, so all of them run later on the handler's thread.
            for (LinphoneListener.CallStateListener listener
                    : getListenersOfClass(LinphoneListener.CallStateListener.class)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onCallStateChanged2(call, state, message);
                    }
                });
            }
        }

        @Override
        public void onProxyRegistered(ProxyConfig config, RegistrationState state, String message) {
            Logger.d("Linphone2 registrationState = %s", state.toString());
            LinphoneListener.CoreListener listener = delegate;
            if (listener != null) {
                listener.onProxyRegistered(config, state, message);
            }
            // Registration listeners are matched with instanceof on the live list, unlike the
            // other events, which use a filtered copy.
            for (LinphoneListener registered : (List<LinphoneListener>) LinphoneManager.getListeners()) {
                if (registered instanceof LinphoneListener.RegistrationListener) {
                    ((LinphoneListener.RegistrationListener) registered).onRegistrationStateChanged(config, state);
                }
            }
        }

        @Override
        public void onInviteFailed() {
            LinphoneListener.CoreListener listener = delegate;
            if (listener != null) {
                listener.onInviteFailed();
            }
        }

        @Override
        public void onCoreReady() {
            LinphoneListener.CoreListener listener = delegate;
            if (listener != null) {
                listener.onCoreReady();
            }
        }

        @Override
        public void onMediaPlayerReady(MediaPlayer player) {
            LinphoneListener.CoreListener listener = delegate;
            if (listener != null) {
                listener.onMediaPlayerReady(player);
            }
        }

        @Override
        public Ringtone getRingtone() {
            // Null without a delegate, in which case startRinging logs and returns without
            // ringing.
            LinphoneListener.CoreListener listener = delegate;
            if (listener != null) {
                return listener.getRingtone();
            }
            return null;
        }

        @Override
        public void onGlobalStateChanged(GlobalState state, String message) {
            LinphoneListener.GlobalStateListener listener = delegate;
            if (listener != null) {
                listener.onGlobalStateChanged(state, message);
            }
        }
    }

    /**
     * Input for placeSipCall: the default proxy normalizes the text into a SIP address, and a
     * non-empty displayed name is attached to it.
     */
    public interface SipInputSource {
        String getDisplayedName();

        String getServer();

        CharSequence getText();
    }

    /**
     * Configuration failure type. configureCore raises it for account errors, and startCore
     * catches it through LinphoneException.
     */
    public static class LinphoneConfigException extends LinphoneException {
        public LinphoneConfigException() {}

        public LinphoneConfigException(String message, Throwable err) {
            super(message, err);
        }

        public LinphoneConfigException(String message) {
            super(message);
        }

        public LinphoneConfigException(Throwable err) {
            super(err);
        }
    }
}

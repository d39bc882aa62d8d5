/*
 * Reacts to callbacks from a linphone Core and turns them into app-side effects. Call state
 * changes drive ringing or a spoken announcement, audio focus, mode and routing, call history
 * entries, per-remote bookkeeping cleanup, the call foreground service, and registering or tearing
 * down telecom connections. NOTIFY events are parsed for a voicemail count, a do-not-disturb flag
 * and announcements, which are stored or rebroadcast locally. Shared state lives in one
 * LinphoneManager, read and written through its static accessors (current call, last call state,
 * ringing and TTS flags), and in the CallManager singleton's start time and per-username maps.
 * Many of the other overrides only delegate to the stub.
 */
package com.welsanor.call;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.profile.Profile;
import com.welsanor.history.CallHistoryManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.linphone.core.Account;
import org.linphone.core.AudioDevice;
import org.linphone.core.AuthInfo;
import org.linphone.core.AuthMethod;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.Conference;
import org.linphone.core.ConfiguringState;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.EcCalibratorStatus;
import org.linphone.core.Event;
import org.linphone.core.Friend;
import org.linphone.core.GlobalState;
import org.linphone.core.InfoMessage;
import org.linphone.core.ProxyConfig;
import org.linphone.core.PublishState;
import org.linphone.core.Reason;
import org.linphone.core.RegistrationState;
import org.linphone.core.SubscriptionState;
import org.linphone.core.VersionUpdateCheckResult;
import org.linphone.mediastream.video.capture.hwconf.Hacks;

import unnamed.AppSettings;
import unnamed.AudioModeHelper;
import unnamed.AudioRouter;
import androidx.core.content.ContextCompat;
import unnamed.DeviceUtils;
import unnamed.DragListener2;
import unnamed.Logger;
import unnamed.NotificationCountHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Handles various call events happening on calls
 */
public class CallCoreListener extends CoreListenerStub {

    /**
     * Keep reference to {@link LinphoneManager} object
     */
    final LinphoneManager manager;

    /**
     * {@link CallCoreListener} constructor
     *
     * @param manager
     *         {@link LinphoneManager} instance
     */
    public CallCoreListener(final LinphoneManager manager) {
        // Kept package-visible so CallEndCallback and VoiceMailCountCallback can reach the same
        // manager when a voicemail count arrives.
        this.manager = manager;
    }

    /**
     * Handle Account registration state changed
     *
     * @param lc
     *         {@link Core} instance
     * @param cfg
     *         {@link Account} instance
     * @param cstate
     *         {@link RegistrationState} instance
     * @param smessage
     *         Message text
     */
    @Override
    public void onAccountRegistrationStateChanged(Core lc, Account cfg, RegistrationState cstate, String smessage) {
        // Account registration changes are not acted on here; the handling that updates the
        // manager's registration state is in onRegistrationStateChanged, which works on
        // ProxyConfig.
        super.onAccountRegistrationStateChanged(lc, cfg, cstate, smessage);
    }

    /**
     * Intercepted when the current {@link org.linphone.core.AudioDevice} is updated by the Core
     * @param core
     * @param audioDevice
     */
    @Override
    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
        super.onAudioDeviceChanged(core, audioDevice);
        // Logging only; routing decisions are made in onCallStateChanged through AudioRouter, not
        // in response to device changes.
        Logger.debug("[LinphoneManager] onAudioDeviceChanged");
    }

    /**
     * Intercepted when a new audio device is available or has been removed
     * @param core
     */
    @Override
    public void onAudioDevicesListUpdated(Core core) {
        super.onAudioDevicesListUpdated(core);
        Logger.debug("[LinphoneManager] onAudioDevicesListUpdated");
    }

    /**
     * Handle authentication requested event
     *
     * @param lc
     *         {@link Core} instance
     * @param authInfo
     *         {@link AuthInfo} instance
     * @param method
     *         {@link AuthMethod} instance
     */

    @Override
    public void onAuthenticationRequested(Core lc, AuthInfo authInfo, AuthMethod method) {
        super.onAuthenticationRequested(lc, authInfo, method);
    }

    /**
     * Handle call created event
     *
     * @param lc
     *         {@link Core} instance
     * @param call
     *         {@link Call} instance created
     */
    @Override
    public void onCallCreated(Core lc, Call call) {
        super.onCallCreated(lc, call);
    }

    /**
     * Handle Call encryption status changed event
     *
     * @param lc
     *         {@link Core} instance
     * @param call
     *         {@link Call} instance created
     * @param on
     *         Encryption status
     * @param authenticationToken
     *         Authentication token
     */
    @Override
    public void onCallEncryptionChanged(Core lc, Call call, boolean on, String authenticationToken) {
        super.onCallEncryptionChanged(lc, call, on, authenticationToken);
        // Hands the encryption flag and the authentication token to the dispatcher together with
        // the call, so whatever displays call security gets both at once.
        LinphoneManager.getDispatcher(manager).onCallEvent(call, on, authenticationToken);
    }

    /**
     * Handle call id updated event
     *
     * @param lc
     *         {@link Core} instance
     * @param previousCallId
     *         Previous call id
     * @param currentCallId
     *         Current call id
     */
    @Override
    public void onCallIdUpdated(Core lc, String previousCallId, String currentCallId) {
        super.onCallIdUpdated(lc, previousCallId, currentCallId);
    }

    /**
     * Handle call log updated
     *
     * @param lc
     *         {@link Core} instance
     * @param newcl
     *         {@link CallLog} instance
     */
    @Override
    public void onCallLogUpdated(Core lc, CallLog newcl) {
        super.onCallLogUpdated(lc, newcl);
    }

    /**
     * Handle call state changed
     *
     * @param core
     *         {@link Core} instance pointer
     * @param call
     *         The {@link Call} whose state is changed.
     * @param state
     *         The new state of the call
     * @param message
     *         A message about the state change
     */
    @Override
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
        super.onCallStateChanged(core, call, state, message);

        Logger.debug("TAG_VIDEO: DAUDIO, new state [ " + state + " ]");
        // Assumes every call reaching this listener has a call log, since its call id is read
        // before any state check.
        Logger.info("Call with ID [%s] state changed: [%s]", call.getCallLog().getCallId(), state);

        long starttime;

        // Keeps one shared start time for the whole call session: it is set when the first call
        // appears and reset to 0 once none remain. With server-side conferencing every call
        // counts, otherwise only the core's active calls. Example: a first call arrives with start
        // time 0, so it is set to now; a second call leaves it unchanged because it is already
        // non-zero; when the count drops to 0 it goes back to 0.
        if (AppSettings.isServerSideConferenceEnabled(LinphoneManager.getApplication(manager))) {
            if (CallActions.getAllCalls().size() > 0 && CallManager.getInstance().getStartTime() == 0) {
                starttime = System.currentTimeMillis();
                CallManager.getInstance().setStartTime(starttime);
            } else if (CallActions.getAllCalls().size() == 0 && CallManager.getInstance().getStartTime() != 0) {
                CallManager.getInstance().setStartTime(0);
            }
        } else {
            if (CallActions.getActiveCalls(core).size() > 0 && CallManager.getInstance().getStartTime() == 0) {
                starttime = System.currentTimeMillis();
                CallManager.getInstance().setStartTime(starttime);
            } else if (CallActions.getActiveCalls(core).size() == 0 && CallManager.getInstance().getStartTime() != 0) {
                CallManager.getInstance().setStartTime(0);

            }
        }

        // Runs for every state, not only ending ones, so CallManager sees each transition of the
        // call.
        CallManager.getInstance().onCallEnded(call);
        if (!LinphoneManager.isTelecomEnabled()) {
            // Without the telecom framework, a GSM call that is active or ringing when this SIP
            // call reaches Connected or StreamsRunning is ended through endGsmCall.
            if ((state == Call.State.Connected || state == Call.State.StreamsRunning)
                    && (!LinphoneManager.isGsmCallIdle() || LinphoneManager.isGsmRinging())) {
                manager.endGsmCall();
                // Only devices needing soft volume get the volume adjustment after the GSM call is
                // ended.
                if (Hacks.needSoftvolume() || LinphoneManager.getNotificationHelper().needsSoftVolume()) {
                    manager.adjustVolume(0);
                }
            }
        }

        // An incoming call that is not the core's current call is one arriving alongside another
        // call. Both early returns skip everything below, including ringing, history, dispatcher
        // notification and storing the new call state.
        if ((state == Call.State.IncomingReceived) && (!call.equals(core.getCurrentCall()))) {
            // The call is declined with Busy only when call waiting is off and the server version
            // check passes; otherwise it continues as a normal incoming call.
            if (!CallManager.isCallWaitingEnabled(LinphoneManager.getApplication(manager))
                    && AppSettings.isServerVersionAtLeastFiveThreeThree(LinphoneManager.getApplication(manager))) {
                Logger.info("Call Waiting Disabled Declining New Call [%s]", call.getCallLog().getCallId());
                call.decline(Reason.Busy);
                return;
            }
            // A call that replaces another one is not rung or otherwise handled here.
            if (call.getReplacedCall() != null) {
                return;
            }
        }

        // Ringing starts on IncomingReceived, or on IncomingEarlyMedia only when the
        // allow_ringing_while_early_media resource is true. The ringtone and acute-ring headers
        // are applied before the call becomes the manager's current call.
        if (state == Call.State.IncomingReceived
                || (state == Call.State.IncomingEarlyMedia &&
                LinphoneManager.getResources(manager).getBoolean(R.bool.allow_ringing_while_early_media))) {

            if (LinphoneManager.hasHealthCareFeature(manager))
                LinphoneManager.loadRingtoneHeaderFor(manager, call);
            if (DeviceUtils.isAcuteRingSupported())
                manager.applyAcuteRingHeader(call);
            LinphoneManager.setCurrentCall(manager, call);

            if (call.getDir() == Call.Dir.Incoming) {
                // TTS announcement and auto-answer preferences both default to false when unset.
                boolean TTSEnabled = PreferenceManager.getDefaultSharedPreferences(LinphoneManager.getApplication(manager)).getBoolean(LinphoneManager.getStringFor(manager, R.string.pref_call_announcement), false);
                AudioManager am = (AudioManager) LinphoneManager.getApplication(manager).getSystemService(Context.AUDIO_SERVICE);
                // Silent and vibrate both count as not normal, so in those modes the announcement
                // is skipped and the call falls through to the headset or normal ringing branch.
                boolean ringerModeNormal = (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) && (am.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE);
                boolean autoAnswerEnabled = PreferenceManager.getDefaultSharedPreferences(LinphoneManager.getApplication(manager)).getBoolean(LinphoneManager.getStringFor(manager, R.string.pref_auto_answer), false);

                // Picks one of three ringing paths. Example: announcement on, ringer normal and
                // auto-answer off speaks "incoming call from" with the remote display name. With
                // announcement off, the headset-ringing path is taken only when headset call
                // control is set to false (it defaults to true) and Bluetooth is available. Every
                // other case uses handleRinging.
                if (TTSEnabled && ringerModeNormal && !autoAnswerEnabled) {
                    LinphoneManager.setTtsAnnouncementOngoing(manager,true);
                    Logger.info("TTS Incoming Call");
                    Logger.info("TTS ttsAnnouncementOngoing %s", LinphoneManager.isTtsAnnouncementOngoing(manager));
                    String remotename = CallManager.getRemoteDisplayName(LinphoneManager.getApplication(manager), call);
                    LinphoneManager.getTts(manager).speak(LinphoneManager.getTts(manager).normalizeText(LinphoneManager.getApplication(manager).getString(R.string.incoming_call_from, remotename)));
                } else if (!PreferenceManager.getDefaultSharedPreferences(LinphoneManager.getApplication(manager)).getBoolean(LinphoneManager.getStringFor(manager, R.string.pref_headset_call_control), true) && AudioRouter.Companion.isBluetoothAvailable())
                    manager.startHeadsetRinging();
                else
                    manager.handleRinging(call);
            }
            // Cleared for each newly ringing call so later audio routing starts from "not routed".
            LinphoneManager.setMediaRouted(manager,false);
        } else if (call == LinphoneManager.getCurrentCall(manager) && LinphoneManager.isRinging(manager)) {
            manager.stopRingingSound();
        } else if (call == LinphoneManager.getCurrentCall(manager) && LinphoneManager.isHeadsetRinging(manager)) {
            LinphoneManager.stopHeadsetRinging(manager);
        }

        if (state == Call.State.OutgoingInit) {
            // Requests transient focus with no focus-change listener, on the music stream, as soon
            // as an outgoing call is created.
            LinphoneManager.getAudioManager(manager).requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // When this new outgoing call is the only call on the core, any leftover TTS state is
            // cleaned up; with other calls present it is left alone.
            if (LinphoneManager.getCoreFor(manager) != null && CallActions.getCalls(LinphoneManager.getCoreFor(manager)).size() == 1)
                LinphoneManager.ttsCleanupFor(manager);

            LinphoneManager.setMediaRouted(manager,false);
        }
        if (state == Call.State.OutgoingProgress) {
            // Only for a single call, a wired headset is preferred over Bluetooth; with neither
            // present nothing is rerouted.
            if (core.getCallsNb() == 1) {
                if (AudioRouter.Companion.isHeadsetAvailable()) {
                    AudioRouter.Companion.routeAudioToHeadset(call, true);
                } else if (AudioRouter.Companion.isBluetoothAvailable()) {
                    AudioRouter.Companion.routeAudioToBluetooth(call, true);
                }
            }
        }

        // Communication mode is turned on already at outgoing early media, before the call is
        // connected.
        if (state == Call.State.OutgoingEarlyMedia)
            AudioModeHelper.enableCommunicationMode(LinphoneManager.getAudioManager(manager));

        // Connection ends any announcement in progress, then takes audio focus and communication
        // mode and unmutes the microphone through the manager.
        if (state == Call.State.Connected) {
            if (LinphoneManager.isTtsAnnouncementOngoing(manager)) {
                LinphoneManager.setTtsAnnouncementOngoing(manager,false);
            }
            LinphoneManager.requestAudioFocusFor(manager);
            AudioModeHelper.enableCommunicationMode(LinphoneManager.getAudioManager(manager));
            if (Hacks.needSoftvolume() || LinphoneManager.getNotificationHelper().needsSoftVolume())
                manager.adjustVolume(0);
            LinphoneManager.setAudioMuted(manager,false);
        }

        if (state == Call.State.Pausing) {
            // The pause and resume hooks are called on the transitions themselves (Pausing,
            // Paused, StreamsRunning) so CallActions can track hold state per call.
            CallActions.onCallPausing(call);
        }
        if (state == Call.State.Paused) {
            CallActions.onCallPaused(call);
        }
        if (state == Call.State.StreamsRunning) {

            if (LinphoneManager.isTtsAnnouncementOngoing(manager)) {
                LinphoneManager.setTtsAnnouncementOngoing(manager,false);
            }
            // Every StreamsRunning transition goes through the pause check and the resume hook,
            // including the first one after Connected.
            LinphoneManager.pauseIfRunningFor(manager, call);

            CallActions.onCallResumed(call);
            if (core.getCallsNb() == 1) {
                // Reads the state stored at the end of the previous callback, so the routing below
                // happens only on the first Connected to StreamsRunning transition of a single
                // call. Example: Connected then StreamsRunning routes audio; a later Resuming then
                // StreamsRunning does not.
                if (LinphoneManager.getCallState(manager) == Call.State.Connected) {
                    Logger.verbose("[Context] First call going into StreamsRunning state for the first time, trying to route audio to headset or bluetooth if available");
                    if (AudioRouter.Companion.isHeadsetAvailable()) {
                        AudioRouter.Companion.routeAudioToHeadset(call, true);
                    } else if (AudioRouter.Companion.isBluetoothAvailable()) {
                        AudioRouter.Companion.routeAudioToBluetooth(call, true);
                    }

                }
            }

            if (call.getCurrentParams().isVideoEnabled()) {
                // For video calls with no wired headset and no Bluetooth route in use, audio goes
                // to the speaker; this runs after the headset/Bluetooth attempt above so those
                // keep priority.
                if (!AudioRouter.Companion.isHeadsetAvailable() && !AudioRouter.Companion.isBluetoothInUse(call)) {
                    Logger.verbose("[Context] Video enabled and no wired headset not bluetooth in use, routing audio to speaker");
                    AudioRouter.Companion.routeAudioToSpeaker(call, true);
                }
            }

            // Mic gain is applied on each StreamsRunning, after any rerouting in this block.
            LinphoneManager.adjustMicGainFor(manager);

        }
        if (state == Call.State.UpdatedByRemote) {
            // An update from the remote side is checked for an unrequested video upgrade: skipped
            // while another call is on hold, when the remote did not enable video, or when
            // CallManager's remote-name entry for this username holds one of the two video markers
            // or a video request is pending.
            boolean otherCallHoldState = CallActions.hasCallOnHold(call);

            boolean isRemoteVideo = call.getRemoteParams() != null && call.getRemoteParams().isVideoEnabled();
            // The remote-name map doubles as a video-negotiation marker per username;
            // "video_accepted" and "requested_video_permission" both mean the video change is
            // already being handled.
            String RemoteParty = CallManager.getInstance().getRemoteName(call.getRemoteAddress().getUsername());
            boolean videoAccepted = ("video_accepted".equals(RemoteParty));
            boolean videoRequested = ("requested_video_permission".equals(RemoteParty));
            boolean videoRequestPending = CallActions.isVideoRequestPending(LinphoneManager.getApplication(manager),call);

            // Remote side turned on video without a request of ours in progress
            if (!otherCallHoldState && isRemoteVideo && !videoAccepted && !videoRequested && !videoRequestPending) {
                for (DragListener2 videoInfoListener : LinphoneManager.getAccountListeners()) {
                    Logger.debug("DAUDIO, call videoInfoReceivedListener.onVideoInfoReceived(call, true)");
                    videoInfoListener.onVideoInfoReceived(call, true);
                }
            }

        }

        // Ending is detected either from CallManager or from the three terminal states; isLastCall
        // is taken from the core's calls at this moment.
        boolean isCallEnding = CallManager.isCallEnded(call)
                || state == Call.State.Released || state == Call.State.Error || state == Call.State.End;

        boolean isLastCall = CallActions.getCalls(LinphoneManager.getCoreFor(manager)).size() == 0;

        if (isCallEnding) {

            // The end tone is played only on End, not on Error or Released, while ringing is
            // stopped and audio reset for any ending call.
            manager.stopRingingSound();
            if (state == Call.State.End)
                manager.playEndCallTone(call.getCallLog().getCallId());

            manager.resetAudio();
        }


        // Remote params can be null, for example for calls that never got a remote answer; video
        // is then recorded as off.
        boolean remoteVideoEnabled = call.getRemoteParams() != null ? call.getRemoteParams().isVideoEnabled() : false;

        if (state == Call.State.End || state == Call.State.Error || state == Call.State.Released) {
            // The history record is built from the call log plus the remote video flag and
            // inserted for each of End, Error and Released.
            CallHistoryManager.Companion.insertCallLog(LinphoneManager.getApplication(manager), LinphoneManager.toCallRecord(LinphoneManager.getApplication(manager), call.getCallLog(), remoteVideoEnabled));

            if (LinphoneManager.isTtsAnnouncementOngoing(manager)) {
                LinphoneManager.setTtsAnnouncementOngoing(manager,false);
            }

            if (DeviceUtils.isVoicemailCountSupported()) {
                // After a call to the voicemail number (compared ignoring case) ends, the count is
                // refreshed and CallEndCallback broadcasts the new value.
                if (call.getRemoteAddress().getUsername().equalsIgnoreCase(NotificationCountHelper.Companion.getVoicemailNumber())) {
                    NotificationCountHelper.Companion.refreshVoicemailCount(LinphoneManager.getApplication(manager), new CallEndCallback(this));
                }
            }

            if (call.getRemoteAddress() != null) {
                // Drops every per-username entry CallManager keeps for this remote, so a later
                // call with the same user starts without stale flags, names, hold, video or
                // pending state.
                CallManager.getInstance().removeFlag(call.getRemoteAddress().getUsername());
                CallManager.getInstance().removeDisplayName(call.getRemoteAddress().getUsername());
                CallManager.getInstance().removeHoldState(call.getRemoteAddress().getUsername());
                CallManager.getInstance().removeVideoState(call.getRemoteAddress().getUsername());
                CallManager.getInstance().removeRemoteName(call.getRemoteAddress().getUsername());
                CallManager.getInstance().removePending(call.getRemoteAddress().getUsername());
                CallManager.getInstance().removeLocalName(call.getRemoteAddress().getUsername());

            }

            // Once no active calls remain, video preview, capture and display are re-enabled, the
            // camera reset, all per-username maps cleared, busy cleared and the manager's call
            // cleanup run. While other calls remain, only this call's entries were removed above.
            if (!CallManager.hasActiveCalls()) {

                LinphoneManager.getCoreFor(manager).setVideoPreviewEnabled(true);
                LinphoneManager.getCoreFor(manager).setVideoCaptureEnabled(true);
                LinphoneManager.getCoreFor(manager).setVideoDisplayEnabled(true);

                CallActions.resetCamera();

                CallManager.getInstance().clearFlags();
                CallManager.getInstance().clearDisplayNames();
                CallManager.getInstance().clearHoldStates();
                CallManager.getInstance().clearVideoStates();
                CallManager.getInstance().clearRemoteNames();
                CallManager.getInstance().clearPending();
                CallManager.getInstance().clearLocalNames();

                CallManager.getInstance().setBusy(false);

                LinphoneManager.onCallCleanupFor(manager);
            }

        }

        // Before API 26, communication mode is restored when one call ends but others remain. From
        // API 26 on, the call foreground service is started on IncomingReceived or OutgoingInit;
        // startForegroundService exists only from that level.
        boolean isBeforeOreo = Build.VERSION.SDK_INT < 26;
        if (isBeforeOreo) {
            if (isCallEnding && !isLastCall) {
                AudioModeHelper.enableCommunicationMode(LinphoneManager.getAudioManager(manager));
            }
        } else if (state == Call.State.IncomingReceived || state == Call.State.OutgoingInit) {
                Logger.info("Start call foreground service for call state %s", state);
                FirebaseCrashlytics.getInstance().log("Start call foreground service for call state : " + state);
                // From Android 11 (API 30) a missing RECORD_AUDIO permission is only logged; the
                // service is started anyway.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(LinphoneManager.getApplication(manager), "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                    Logger.info("Linphone WARNING: microphone permission not granted");
                }
                Intent callService = new Intent(Intent.ACTION_MAIN);
                callService.setClass(LinphoneManager.getApplication(manager), FrsipCallService.class);
                LinphoneManager.getApplication(manager).startForegroundService(callService);

        }
        // Listeners are told about the change before the new state is stored, so they still see
        // the previous state through the manager while handling it.
        LinphoneManager.getDispatcher(manager).onCallStateChanged2(call, state, message);
        if (LinphoneManager.getCallbackListener(manager) != null)
            LinphoneManager.getCallbackListener(manager).onCallStateChanged(core, call, state, message);

        // Must stay after the StreamsRunning handling above, which compares against the state
        // stored here by the previous callback.
        LinphoneManager.setCallState(manager, state);

        try {
            // Uses the call's live state rather than the state argument, so a call that has
            // already moved on by now is not registered again. With the announcement on, incoming
            // registration is deferred until the announcement completes; otherwise it is
            // registered immediately.
            if (call.getDir() == Call.Dir.Incoming && call.getState() == Call.State.IncomingReceived) {
                boolean TTSEnabled = PreferenceManager.getDefaultSharedPreferences(LinphoneManager.getApplication(manager)).getBoolean(LinphoneManager.getStringFor(manager, R.string.pref_call_announcement), false);
                if (TTSEnabled)
                    Logger.info("Call Announcement enable will Register call later on Announcement Complete");
                else
                    LinphoneManager.startTelecomIncomingCallFor(manager, call);
            } else if (call.getDir() == Call.Dir.Outgoing && call.getState() == Call.State.OutgoingProgress) {
                LinphoneManager.startTelecomOutgoingCallFor(manager, call);

            } else if (call.getState() == Call.State.End
                    || call.getState() == Call.State.Released
                    || call.getState() == Call.State.Error) {

                Logger.info("[[Telecom Connection Service]]  call state : %s", call.getState());
                // The telecom connection is looked up by call id. It is removed from the manager's
                // list before being disconnected with cause code 12 and destroyed, so it is not
                // found again by later callbacks for the same call.
                Connection connection = LinphoneManager.getInstance().findSipAccount(call.getCallLog().getCallId());
                if (connection != null) {
                    Logger.info("[[Telecom Connection Service]] Ending manually");
                    manager.sipAccounts.remove(connection);
                    connection.setDisconnected(new DisconnectCause(12));
                    connection.destroy();

                }
            }

        } catch (SecurityException ex) {
            // Telecom calls can throw SecurityException; it is logged and the state handling above
            // is kept.
            Logger.info("[Telecom Helper] Exception while trying to place call: %s", ex.toString());
        }

    }

    /**
     * Handle Conference state changed
     *
     * @param lc
     *         {@link Core} instance
     * @param conference
     *         {@link Conference} instance
     * @param state
     *         {@link Conference} state
     */

    @Override
    public void onConferenceStateChanged(Core lc, Conference conference, Conference.State state) {
        super.onConferenceStateChanged(lc, conference, state);
    }

    /**
     * Handle Configuring state changed
     *
     * @param lc
     *         {@link Core} instance
     * @param status
     *         {@link ConfiguringState} instance
     * @param message
     *         Config message
     */
    @Override
    public void onConfiguringStatus(Core lc, ConfiguringState status, String message) {
        super.onConfiguringStatus(lc, status, message);
    }

    /**
     * Handle Dtmf Received
     *
     * @param lc
     *         {@link Core} instance
     * @param call
     *         {@link Call} instance
     * @param dtmf
     *         Dtmf number
     */
    @Override
    public void onDtmfReceived(Core lc, Call call, int dtmf) {
        super.onDtmfReceived(lc, call, dtmf);
    }

    /**
     * Handle audio EC calibration
     *
     * @param lc
     *         {@link Core} instance
     */
    @Override
    public void onEcCalibrationAudioInit(Core lc) {
        super.onEcCalibrationAudioInit(lc);
    }

    /**
     * Handle audio ec calibration result
     *
     * @param lc
     *         {@link Core} instance
     * @param status
     *         {@link EcCalibratorStatus} instance
     * @param delayMs
     *         Delay in ms
     */
    @Override
    public void onEcCalibrationResult(Core lc, EcCalibratorStatus status, int delayMs) {
        super.onEcCalibrationResult(lc, status, delayMs);
    }

    /**
     * Handle when first call started
     *
     * @param lc
     *         {@link Core} instance
     */
    @Override
    public void onFirstCallStarted(Core lc) {
        super.onFirstCallStarted(lc);
    }

    /**
     * Handle global state changed
     *
     * @param lc
     *         {@link Core} instance
     * @param gstate
     *         {@link GlobalState} instance
     * @param message
     *         Message
     */
    @Override
    public void onGlobalStateChanged(Core lc, GlobalState gstate, String message) {
        super.onGlobalStateChanged(lc, gstate, message);
        Logger.debug("new state [%s]", gstate);
        // Logged, then passed to the dispatcher with its message; nothing else reacts to global
        // state here.
        LinphoneManager.getDispatcher(manager).onGlobalStateChanged(gstate, message);
    }

    /**
     * Handle when information received
     *
     * @param lc
     *         {@link Core} instance
     * @param call
     *         {@link Call} instance
     * @param msg
     *         {@link InfoMessage} instance
     */
    @Override
    public void onInfoReceived(Core lc, Call call, InfoMessage msg) {
        super.onInfoReceived(lc, call, msg);
        // INFO messages are handed to the manager along with the core and call.
        manager.onInfoReceived(lc, call, msg);
    }

    /**
     * Handle when last call ended
     *
     * @param lc
     *         {@link Core} instance
     */
    @Override
    public void onLastCallEnded(Core lc) {
        super.onLastCallEnded(lc);
    }

    /**
     * Handle network reachable
     *
     * @param lc
     *         {@link Core} instance
     * @param reachable
     *         If reachable returns true, false otherwise
     */
    @Override
    public void onNetworkReachable(Core lc, boolean reachable) {
        super.onNetworkReachable(lc, reachable);
    }

    /**
     * Handle notify presence received
     *
     * @param lc
     *         {@link Core} instance
     * @param lf
     *         {@link Friend} instance
     */
    @Override
    public void onNotifyPresenceReceived(Core lc, Friend lf) {
        super.onNotifyPresenceReceived(lc, lf);
    }

    /**
     * Handle notify received event
     *
     * @param lc
     *         {@link Core} instance
     * @param lev
     *         {@link Event} instance
     * @param eventName
     *         Event name
     * @param content
     *         {@link Content} instance holding actual data
     */
    @Override
    public void onNotifyReceived(Core lc, Event lev, String eventName, Content content) {
        super.onNotifyReceived(lc, lev, eventName, content);
        Logger.debug("onNotifyReceived : LinphoneManager");

        // Message-waiting summaries are parsed from the Voice-Message line. Example:
        // "Voice-Message: 2/8 (0/0)" gives colon at 13 and "(" at 19; the text from 14 to 18 is "
        // 2/8", trimmed and split on "/", so the new count 2 is taken. A missing colon, a "(" too
        // close to it, or a non-numeric count logs and returns without updating the count.
        if (eventName.equals("message-summary")) {
            if (content != null) {
                String contentText = content.getUtf8Text();
                // The count of new messages is taken from the "Voice-Message: new/old (...)" line
                int voiceMessageIndex = contentText != null ? contentText.indexOf("Voice-Message") : -1;
                if (voiceMessageIndex < 0) {
                    Logger.info("message-summary without Voice-Message line");
                    return;
                }
                String mwiStatus = contentText.substring(voiceMessageIndex);
                int colonIndex = mwiStatus.indexOf(":");
                int parenIndex = mwiStatus.indexOf("(");
                // The guard ensures the end index parenIndex - 1 is at least the start colonIndex
                // + 1, so the substring below cannot be reversed; a missing "(" gives -1 and fails
                // here.
                if (colonIndex < 0 || parenIndex < colonIndex + 2) {
                    Logger.info("message-summary with unexpected Voice-Message line: " + mwiStatus);
                    return;
                }
                String[] msgCountStr = mwiStatus.substring(colonIndex + 1, parenIndex - 1).trim().split("/");
                int msgCount;
                try {
                    msgCount = Integer.parseInt(msgCountStr[0].trim());
                } catch (NumberFormatException e) {
                    Logger.info("message-summary count parsing exception: " + e);
                    return;
                }
                NotificationCountHelper.Companion.updateVoicemailCount(LinphoneManager.getApplication(manager), msgCount, new VoiceMailCountCallback(this));
                Logger.debug(mwiStatus);
                Logger.debug("Voice mail count updated = " + msgCount);

            }
        } else if (eventName.equals("as-feature-event")) {

            if (content != null) {
                try {
                    String contentText = content.getUtf8Text();
                    // Takes the text between the opening and closing doNotDisturbOn tags; the
                    // opening tag is kept and stripped at the next ">". Example:
                    // "<doNotDisturbOn>true</doNotDisturbOn>" gives "true". Missing tags or null
                    // text throw and are caught below.
                    String startTag = contentText.substring(contentText.indexOf("<doNotDisturbOn>"), contentText.indexOf("</doNotDisturbOn>"));
                    String dndStatus = (startTag.substring(startTag.indexOf(">") + 1)).trim();
                    Logger.debug("dndStatus: " + dndStatus);
                    String dnd = LinphoneManager.getApplication(manager).getString(R.string.pref_dnd);
                    PreferenceManager.getDefaultSharedPreferences(LinphoneManager.getApplication(manager))
                            .edit()
                            .putBoolean(dnd, Boolean.parseBoolean(dndStatus))
                            .apply();
                    Intent intent = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.DND_UPDATE_BROADCAST");
                    // The preference is written before the broadcast, so receivers reading it see
                    // the new value.
                    LocalBroadcastManager.getInstance(LinphoneManager.getApplication(manager)).sendBroadcast(intent);
                } catch (Exception e) {
                    Logger.info("DND xml parsing eexception: " + e);
                }
            }
        } else if (eventName.equals("X-frSIP-Announcement")) {
            Logger.info("X-frSIP-Announcement received.");

            // The headers are read inside the posted task, on the manager's handler, not on the
            // calling thread; each becomes one extra of the local announcement broadcast.
            LinphoneManager.getHandler(manager).post(() -> {

                        String announcementEventId = lev.getCustomHeader("frSIPAnnouncementEventId");
                        String announcementContent = lev.getCustomHeader("frSIPAnnouncementContent");
                        String announcementTimestamp = lev.getCustomHeader("frSIPAnnouncementTime");
                        String announcementSender = lev.getCustomHeader("frSIPAnnouncementSenderName");
                        String announcementTarget = lev.getCustomHeader("frSIPAnnouncementTargetName");
                        String announcementTitle = lev.getCustomHeader("frSIPAnnouncementTitle");

                        Intent intent = new Intent("com.welsanor.frsiplibrary.application.frsipapplication.BROADCAST_ANNOUNCEMENT");
                        intent.putExtra("announcementId", announcementEventId);
                        intent.putExtra("message", announcementContent);
                        intent.putExtra("time", announcementTimestamp);
                        intent.putExtra("sender", announcementSender);
                        intent.putExtra("targetName", announcementTarget);
                        intent.putExtra("title", announcementTitle);
                        LocalBroadcastManager.getInstance(LinphoneManager.getApplication(manager)).sendBroadcast(intent);
                    }
            );
        } else if (content != null) {
            // Other events are only logged, and only when they carry a body.
            Logger.info("onNotifyReceived Body : %s", content.getUtf8Text());
        }

    }

    /**
     * Handle publish state changed event
     *
     * @param lc
     *         {@link Core} instance
     * @param lev
     *         {@link Event} instance
     * @param publishState
     *         {@link PublishState} instance
     */
    @Override
    public void onPublishStateChanged(Core lc, Event lev, PublishState publishState) {
        super.onPublishStateChanged(lc, lev, publishState);
    }

    /**
     * Handle received refer
     *
     * @param lc
     *         {@link Core} instance
     * @param referTo
     *         Refer-To address
     */

    @Override
    public void onReferReceived(Core lc, String referTo) {
        super.onReferReceived(lc, referTo);
    }

    /**
     * Handle registration state of {@link ProxyConfig} changed
     *
     * @param lc
     *         {@link Core} instance
     * @param cfg
     *         {@link ProxyConfig} instance
     * @param cstate
     *         {@link RegistrationState} instance
     * @param message
     *         Config message
     */
    @Override
    public void onRegistrationStateChanged(Core lc, ProxyConfig cfg, RegistrationState cstate, String message) {
        super.onRegistrationStateChanged(lc, cfg, cstate, message);
        Logger.debug("Linphone registrationState = %s", cstate.toString());
        // Registration state is applied when there is no core, no default proxy or no cfg, or when
        // cfg's domain equals the default proxy's domain. Example: the default proxy in domain a
        // and a cfg in domain b is ignored entirely, with no state change and no listener calls.
        if (LinphoneManager.getCoreFor(manager) == null || LinphoneManager.getCoreFor(manager).getDefaultProxyConfig() == null || cfg == null || LinphoneManager.getCoreFor(manager).getDefaultProxyConfig().getDomain().equals(cfg.getDomain())) {
            LinphoneManager.setRegistrationState(manager, cstate);
            LinphoneManager.getDispatcher(manager).onProxyRegistered(cfg, cstate, message);

            // Only listeners implementing RegistrationListener are notified; other
            // LinphoneListener kinds in the same list are skipped.
            for (LinphoneListener listener : LinphoneManager.getListeners()) {
                if (listener instanceof LinphoneListener.RegistrationListener) {
                    ((LinphoneListener.RegistrationListener) listener).onRegistrationStateChanged(cfg, cstate);
                }
            }
        }
    }

    /**
     * Handle subscription state changed event
     *
     * @param lc
     *         {@link Core} instance
     * @param lev
     *         {@link Event} instance
     * @param state
     *         {@link SubscriptionState} instance
     */
    @Override
    public void onSubscriptionStateChanged(Core lc, Event lev, SubscriptionState state) {
        super.onSubscriptionStateChanged(lc, lev, state);
        // Forwarded only when a callback listener is set; otherwise subscription changes are
        // dropped here.
        if (LinphoneManager.getCallbackListener(manager) != null)
            LinphoneManager.getCallbackListener(manager).onSubscriptionStateChanged(lc, lev, state);
    }

    /**
     * Handle transfer state changed
     *
     * @param lc
     *         {@link Core} instance
     * @param call
     *         {@link Call} instance
     * @param state
     *         New state
     */
    @Override
    public void onTransferStateChanged(Core lc, Call call, Call.State state) {
        super.onTransferStateChanged(lc, call, state);
    }

    /**
     * Handle version update check result received
     *
     * @param lc
     *         {@link Core} instance
     * @param result
     *         {@link VersionUpdateCheckResult} instance
     * @param version
     *         New version
     * @param url
     *         Update url
     */
    @Override
    public void onVersionUpdateCheckResultReceived(Core lc, VersionUpdateCheckResult result, String version, String url) {
        super.onVersionUpdateCheckResultReceived(lc, result, version, url);
    }
}

/*
 * Keeps app-wide call state and a set of static call helpers around the linphone Core. The static
 * methods classify a Call by its State, read call preferences, check for a GSM call through
 * TelephonyManager, accept or place calls, and build display names. The singleton from getInstance
 * holds per-call maps, mostly keyed by call-log id, that callers fill and clear through the put,
 * remove and clear methods. init has to run first: it stores the service and screen classes that
 * their getters demand, and it sets appContext, which every GSM permission check reads.
 */
package com.welsanor.call;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallLog;
import org.linphone.core.CallParams;
import org.linphone.core.Core;
import org.linphone.core.CoreException;

import unnamed.AppSettings;
import unnamed.CallParamsHelper;
import unnamed.DeviceUtils;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PermissionUtils;

public class CallManager {

    /**
     * Created lazily by getInstance; nothing in this class resets it.
     */
    public static CallManager instance;
    /**
     * Set by init. The static permission checks use this context rather than the context passed to
     * them, so they depend on init having run.
     */
    public static Context appContext;

    /**
     * a map which stores the <Peer ,Call-log-id > for <Call - log -id, Peer  > from
     */
    public Map<String, String> callPeers = new HashMap<>();
    /**
     * a map which stores a flag per call log id
     */
    public Map<String, Boolean> callFlags = new HashMap<>();
    /**
     * store <peer - address ,displayname>
     */
    public Map<String, String> displayNames = new HashMap<>();
    /**
     * store <callLogId>
     */
    public Map<String, Boolean> holdStates = new HashMap<>();
    /**
     * store <callLogId>
     */
    public Map<String, Boolean> videoStates = new HashMap<>();
    /**
     * store <callLogId>
     */
    public Map<String, String> remoteNames = new HashMap<>();
    /**
     * store <callLogId>
     */
    public Map<String, String> localNames = new HashMap<>();
    /**
     * store <callLogId>
     */
    public Map<String, Boolean> pendingFlags = new HashMap<>();
    /**
     * Set only through setCurrentCall; updateCallParams ignores it and asks the core for its
     * current call instead.
     */
    public Call currentCall;
    public boolean busy = false;
    /**
     * Becomes true in init; getCallScreenClass and getCallServiceClass throw IllegalStateException
     * while it is false.
     */
    public boolean initialized = false;
    public Class<? extends FrsipCallService> callServiceClass;
    public Class<? extends FrsipCallScreenActivity> callScreenClass;
    public boolean ready = false;
    public long startTime = 0;

    /**
     * Picks the remote side of the log, the from-address for incoming calls and the to-address
     * otherwise, and then formats it through getAddressName.
     */
    public static String getLogPeerName(Context context, CallLog log) {
        Address addr = log.getDir() == Call.Dir.Incoming ? log.getFromAddress() : log.getToAddress();
        return getAddressName(context, addr);
    }

    public static boolean isVibrateForCallEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been saved.
        return prefs.getBoolean(context.getString(R.string.pref_vibrate_for_call), true);
    }

    public static boolean isVideoUiEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Video UI is on when the device forces it, or when the user preference (default false)
        // and the default-video feature flag are both on.
        return DeviceUtils.isVideoUiForced(context) || (sharedPreferences.getBoolean(context.getString(R.string.pref_enable_disable_video_ui), false) && FeatureFlags.isVideoEnabledByDefault(context));
    }

    public static boolean isAnyCallActive(Context context) {
        Core core = LinphoneManager.getCoreIfAvailable();
        // Counts only calls known to the linphone core; a missing core counts as no call.
        boolean isLinphoneCallActive = core != null && CallActions.getCalls(core).size() > 0;
        //check if there is a gsm call
        boolean isGsmCallActive = false;
        // Without the permission the GSM state is never queried and is treated as idle.
        if (PermissionUtils.hasPermission(appContext, 12)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                isGsmCallActive = true;
            }
        }

        return isLinphoneCallActive || isGsmCallActive;
    }

    /**
     * The linphone half of isAnyCallActive, with no GSM check.
     */
    public static boolean hasActiveCalls() {
        Core core = LinphoneManager.getCoreIfAvailable();
        return core != null && CallActions.getCalls(core).size() > 0;
    }

    /**
     * Ready needs a manager instance, a core, and a core that reports the network as reachable;
     * each failure logs its reason and returns false.
     */
    public static boolean isReadyForCalls() {
        // Check if linphone is instanciated
        if (LinphoneManager.hasInstance() && LinphoneManager.getCoreIfAvailable() != null) {
            if (!LinphoneManager.getCoreIfAvailable().isNetworkReachable()) {
                Logger.log("App not ready for calls. Linphone's networkReachable is still false");
                return false;
            }
            return true;
        }
        Logger.log("App not ready for calls. LinphoneManager is not yet instanciated");
        return false;
    }

    /**
     * Active covers connected, streaming, and every pause and resume transition; ringing,
     * early-media and ended states are excluded, and null gives false.
     */
    public static boolean isCallActive(Call call) {
        return call != null && (call.getState() == Call.State.Connected
                || call.getState() == Call.State.StreamsRunning
                || call.getState() == Call.State.Paused
                || call.getState() == Call.State.PausedByRemote
                || call.getState() == Call.State.Pausing
                || call.getState() == Call.State.Resuming
        );
    }

    /**
     * @param call
     * @return If call is connected.
     */
    public static boolean isCallConnected(Call call) {
        return call != null && (call.getState() == Call.State.Connected);
    }

    /**
     * Null gives false, so a null call counts as neither active nor ended.
     */
    public static boolean isCallEnded(Call call) {
        return call != null && (call.getState() == Call.State.End
                || call.getState() == Call.State.Error
                || call.getState() == Call.State.Released
        );
    }

    public static boolean isCallIncoming(Call call) {
        return call != null && (call.getState() == Call.State.IncomingReceived
                || call.getState() == Call.State.IncomingEarlyMedia
        );
    }

    /**
     * <p>This method returns true if this call is on hold and false otherwise.</p>
     * <p>Regardless of the number of calls it returns true if only the call passed in is paused
     * </p>
     *
     * @param core
     * @param call
     * @return true if this particular call is on hold and false otherwise
     */
    public static boolean isCallOnHold(Core core, Call call) {
        // With a simulated conference, membership comes from CallActions and the conference counts
        // as joined when it lists any calls; otherwise the call's own conference and
        // core.isInConference decide.
        boolean simulateConference = AppSettings.isConferenceSimulated(appContext);
        boolean inConference;
        boolean callInConference;
        if (simulateConference) {
            callInConference = CallActions.isConferenceCall(call);
            inConference = CallActions.getConferenceCalls(core).size() > 0;
        } else {
            callInConference = call != null && call.getConference() != null;
            inConference = core.isInConference();
        }

        // A conference member is on hold exactly when the local side is not in the conference. Any
        // other call is on hold in Paused, PausedByRemote or Pausing, but not in Resuming.
        return (
                call != null && (
                        callInConference
                                ? !inConference // if the call and the conference are paused. then this call s on hold
                                : (call.getState() == Call.State.Paused
                                || call.getState() == Call.State.PausedByRemote
                                || call.getState() == Call.State.Pausing
                        )
                )
        );
    }

    public static boolean isOutgoingCallStarting(Call call) {
        return call != null && (call.getState() == Call.State.OutgoingInit
                || call.getState() == Call.State.OutgoingProgress
        );
    }

    public static boolean isOutgoingRinging(Call call) {
        return call != null && (call.getState() == Call.State.OutgoingRinging
                || call.getState() == Call.State.OutgoingEarlyMedia
        );
    }

    public static boolean isCallStreaming(Call call) {
        return call != null && call.getState() == Call.State.StreamsRunning;
    }

    public static boolean isConferenceUri(String to) {
        // A plain substring test; the argument must not be null.
        return to.contains("IMConference-");
    }

    public static boolean isGsmCallInProgress(Context context) {
        // Without the permission this reports no GSM call.
        if (!PermissionUtils.hasPermission(appContext, 12))
            return false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;

    }

    /**
     * Accepts the given call. Video is enabled only when the remote side offered video and the
     * manager auto-accepts video; otherwise the call is answered audio-only. Returns without
     * acting when no core exists.
     */
    public static void startCall(Context context, Call call) {
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core == null)
            return;
        CallParams params = core.createCallParams(null);
        if ((call != null && call.getRemoteParams() != null) && call.getRemoteParams().isVideoEnabled() && LinphoneManager.hasInstance()
                && LinphoneManager.getInstance().isVideoAutoAccept()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }
        LinphoneManager.getInstance().acceptCall(call, params);
    }

    /**
     * If a GSM call blocks, the dialog only dismisses itself, so startCall and callback.onDone
     * never run for this attempt.
     */
    public static void startCallAfterGsmCheck(final Context context, final Call call, final GsmCallback callback) {
        showGsmCallDialog(context, context.getString(R.string.please_end_your_gsm_call_first), context.getString(R.string.ok),
                new GsmCheckCallback() {
                    @Override
                    public void onProceed() {
                        startCall(context, call);
                        if (callback != null)
                            callback.onDone();
                    }
                });
    }

    public static void showGsmCallDialog(final Context context, final String content, final String buttonLabel, final GsmCheckCallback callback) {
        // Stays idle when the permission is missing, so the check then lets the call proceed.
        int callState = TelephonyManager.CALL_STATE_IDLE;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (PermissionUtils.hasPermission(appContext, 12)) {
            callState = tm.getCallState();
        }

        try {
            // With telecom integration enabled the callback proceeds whatever the GSM state is.
            if (LinphoneManager.isTelecomEnabled()) {
                if (callback != null)
                    callback.onProceed();
            } else if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
                // The button only dismisses the dialog; the callback is not invoked, so the
                // caller's action is dropped.
                new AlertDialog.Builder(context).setTitle(R.string.gsm_call_in_progress)
                        .setMessage(content)
                        .setPositiveButton(buttonLabel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            } else if (callback != null) {
                callback.onProceed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onProceed();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            if (callback != null)
                callback.onProceed();
        }
    }

    public static List<Call> getActiveCalls(Core core) {
        return CallActions.getCalls(core);
    }

    public static CallParamsHelper getHelper() {
        return CallParamsHelper.getInstance();
    }

    public static boolean isCallWaitingEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pref_call_waiting), true);
    }

    /**
     * Uses the activity's window manager and always takes the non-iPad path.
     */
    public static void getVideoSize(Activity context, int width, int height, VideoSizeListener listener) {
        WindowManager wm = context.getWindowManager();
        computeVideoSize(wm, width, height, false, listener);
    }

    public static void computeVideoSize(WindowManager manager, int customW, int customH, boolean oniPad, VideoSizeListener listener) {
        int width = customW;
        int height = customH;

        // Divides before multiplying, so remainders are lost: height 721 gives 721/3 = 240, then
        // 960.
        long heightBasedWidth = height / 3L * 4L;
        int rotation = manager.getDefaultDisplay().getRotation();
        // Rotations of 90 and 270 degrees take the portrait branch here.
        boolean videoPortrait = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
        // For iPad or rotation 0/180 the width is derived from the height at 4:3; otherwise the
        // height becomes width/3*4, so width 480 gives height 640.
        if (oniPad || !videoPortrait) {
            width = (int) heightBasedWidth;
        } else {
            height = (int) (width / 3L * 4L);
        }
        // Passes the height as the first argument and the width as the second.
        if (listener != null)
            listener.onSizeComputed(height, width);
    }

    /**
     * Synchronized lazy singleton; the returned instance still needs init before the class getters
     * work.
     */
    public static final synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public static String getDisplayName(FrsipApplication applicationInstance, Address address) {

        // Works on a clone so that setting a display name leaves the caller's address untouched.
        Address clonedAddress = address.clone();
        String username = clonedAddress.getUsername();

        // The IMCall- prefix is stripped only from the username fallback; the server-host lookup
        // below still uses the unstripped username.
        if (DeviceUtils.isImCallEnabled() && username.contains("IMCall-")) {
            username = username.replace("IMCall-", "");

        }

        String serverHost = applicationInstance.getServerHost(clonedAddress.getUsername());
        // A non-empty server host becomes the display name; otherwise CallActions tries to resolve
        // one into the clone.
        if (serverHost != null && serverHost.length() != 0) {
            clonedAddress.setDisplayName(serverHost);
        } else {
            CallActions.resolveDisplayName(applicationInstance, clonedAddress, applicationInstance.getContentResolver(), null);

        }
        clonedAddress.getDisplayName();
        // Falls back to the (possibly stripped) username when no display name was found; either
        // choice passes through AppSettings.formatDisplayName.
        if (clonedAddress.getDisplayName() == null || clonedAddress.getDisplayName().length() == 0) {
            return AppSettings.formatDisplayName(username);
        } else {
            return AppSettings.formatDisplayName(clonedAddress.getDisplayName());
        }
    }//returns the display Name

    /**
     * Names the remote address of the call through getDisplayName.
     */
    public static String getRemoteDisplayName(FrsipApplication applicationInstance, Call call) {
        return getDisplayName(applicationInstance, call.getRemoteAddress());
    }//returns the display Name

    /**
     * Returns the bare username when the domain is empty or equals the profile's SIP domain or
     * server domain. Any other domain gets the formatted full address.
     */
    public static String getAddressName(Context context, Address address) {

        String username = address.getUsername();
        if (AppSettings.isEmpty(address.getDomain()) || address.getDomain().equals(Profile.getDomain(context)) || address.getDomain()
                .equals(Profile.getServerDomain(context))) {
            return username;
        }

        // Any other domain is formatted through CallActions.formatAddress.
        return CallActions.formatAddress(address);
    }

    /**
     * Goes through the call's log, so the call direction decides which address is named.
     */
    public static String getCallPeerName(Context context, Call call) {
        return getLogPeerName(context, call.getCallLog());
    }

    public void init(Context context, Class<? extends FrsipCallService> callServiceClass, Class<? extends FrsipCallScreenActivity> screenActivityClass) {
        this.callServiceClass = callServiceClass;
        this.callScreenClass = screenActivityClass;
        initialized = true;
        // appContext is static, so a second init replaces it for every caller.
        appContext = context;
    }

    /**
     * Returns an empty string for unknown addresses; a null stored under a present key is returned
     * as null.
     */
    public String getDisplayNameOf(String rawAddress) {
        if (displayNames.containsKey(rawAddress))
            return displayNames.get(rawAddress);

        return "";
    }

    /**
     * callPeers maps both ways: after putPeerPair("L1", "P"), getPeerAddress("L1") strips "to:" to
     * give "P" and getPeerAddress("P") strips "from:" to give "L1". The key must be present, since
     * the unknown case reaches replace on a null value and throws NullPointerException.
     */
    public String getPeerAddress(String logId) {
        if (isIncomingPeer(logId)) {
            return callPeers.get(logId).replace("from:", "");
        } else {

            return callPeers.get(logId).replace("to:", "");
        }

    }

    /**
     * Returns the stored value with its to:/from: prefix, or null.
     */
    public String getRawPeer(String logId) {
        return callPeers.get(logId);
    }

    public String getRemoteName(String callLogId) {
        if (remoteNames.containsKey(callLogId))
            return remoteNames.get(callLogId);

        return "";
    }

    public String getLocalName(String callLogId) {
        if (localNames.containsKey(callLogId))
            return localNames.get(callLogId);

        return "";
    }

    public void inviteAddress(Address address, boolean forceVideoEnable) throws CoreException {
        Core core = LinphoneManager.getCore();
        // Returns silently when no core exists, so no invite is sent.
        if (core == null)
            return;

        CallParams params = core.createCallParams(null);
        // The helper fills the params first, so the video decision below sees its result.
        getHelper().updateParams(core, params);
        // Video stays on only when the caller asks for it and the helper left it enabled;
        // forceVideoEnable cannot switch on video the helper turned off.
        if (forceVideoEnable && params.isVideoEnabled()) {
            params.setVideoEnabled(true);
        } else {
            params.setVideoEnabled(false);
        }

        // Changes the caller's address: the username becomes its display name when it has none.
        if (address.getDisplayName() == null)
            address.setDisplayName(address.getUsername());

        core.inviteAddressWithParams(address, params);

    }

    /**
     * Works with either key kind in callPeers, a call-log id or a peer.
     */
    public boolean hasPeer(String callLogId) {
        return callPeers.get(callLogId) != null;
    }

    /**
     * Unknown ids report false.
     */
    public Boolean getVideoState(String callLogId) {
        if (videoStates.containsKey(callLogId))
            return videoStates.get(callLogId);

        return false;
    }

    public Boolean getHoldState(String callLogId) {
        if (holdStates.containsKey(callLogId))
            return holdStates.get(callLogId);

        return false;
    }

    /**
     * Unlike the other state getters, an unknown id reports true.
     */
    public Boolean getFlag(String callLogId) {
        if (callFlags.containsKey(callLogId))
            return callFlags.get(callLogId);

        return true;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * True only for keys whose value carries the from: prefix, which putPeerPair writes under the
     * peer key; unknown keys give false.
     */
    public boolean isIncomingPeer(String logId) {
        boolean hasPeer = hasPeer(logId);
        if (!hasPeer)
            return false;
        String callPeer = callPeers.get(logId);
        return callPeer.contains("from:");
    }

    public void removeVideoState(String callLogId) {
        if (videoStates.containsKey(callLogId))
            videoStates.remove(callLogId);
    }

    public void removeHoldState(String callLogId) {
        if (holdStates.containsKey(callLogId))
            holdStates.remove(callLogId);
    }

    public void onCallEnded(Call call) {
        // Acts only in End, Error or Released, and removes the pair keyed by the call log's call
        // id, which must be the id that putPeerPair received.
        if (isCallEnded(call))
            this.removePeer(call.getCallLog().getCallId());
    }

    public void removeFlag(String callLogId) {
        if (callFlags.containsKey(callLogId))
            callFlags.remove(callLogId);
    }

    public void clearVideoStates() {
        videoStates.clear();
    }

    public void removePending(String callLoId) {
        if (pendingFlags.containsKey(callLoId))
            pendingFlags.remove(callLoId);
    }

    public void clearHoldStates() {
        holdStates.clear();
    }

    public void removeDisplayName(String rawAddress) {
        if (displayNames.containsKey(rawAddress))
            displayNames.remove(rawAddress);
    }

    public void clearFlags() {
        callFlags.clear();
    }

    /**
     * Strips whichever prefix is present and removes both entries, so either side clears the pair:
     * removePeer("P") reads "from:L1" and removes "P" and "L1".
     */
    public void removePeer(String callLogId) {
        boolean hasPeer = hasPeer(callLogId);
        if (hasPeer) {
            String callPeer = callPeers.get(callLogId);
            String actualPeer = callPeer.contains("from:") ? callPeer.replace("from:", "") : callPeer.replace("to:", "");
            callPeers.remove(callLogId);
            callPeers.remove(actualPeer);
        }
    }

    public void clearDisplayNames() {
        displayNames.clear();
    }

    public void removeRemoteName(String callLogId) {
        if (remoteNames.containsKey(callLogId))
            remoteNames.remove(callLogId);
    }

    public void clearPending() {
        pendingFlags.clear();
    }

    public void removeLocalName(String callLogId) {
        if (localNames.containsKey(callLogId))
            localNames.remove(callLogId);
    }

    public void clearRemoteNames() {
        remoteNames.clear();
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void clearLocalNames() {
        localNames.clear();
    }

    public void setCurrentCall(Call call) {
        this.currentCall = call;
    }

    public void putVideoState(String callLogId, boolean state) {
        videoStates.put(callLogId, state);
    }

    public void putHoldState(String callLogId, boolean state) {
        holdStates.put(callLogId, state);
    }

    /**
     * Throws until init has run.
     */
    public Class<? extends FrsipCallScreenActivity> getCallScreenClass() {
        if (!initialized)
            throw new IllegalStateException("CallManager not yet initialized. Initialize it first to use this feature");

        return callScreenClass;
    }

    /**
     * Stores the flag per call-log id; getFlag falls back to true once it is removed.
     */
    public void putFlag(String callLogId, boolean paused) {
        callFlags.put(callLogId, paused);
    }

    /**
     * Throws until init has run.
     */
    public Class<? extends FrsipCallService> getCallServiceClass() {
        if (!initialized)
            throw new IllegalStateException("CallManager not yet initialized. Initialize it first to use this feature");
        return callServiceClass;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void putDisplayName(String peer, String displayName) {
        displayNames.put(peer, displayName);
    }

    /**
     * for setting  <from: callLogId/ callLogId>
     */
    public void putPeerPair(String callLogId, String peer) {
        // to differentiate an incoming or outgoing call.
        callPeers.put(callLogId, "to:" + peer);
        // A reverse entry lets a peer lookup return its call-log id. Reusing a peer overwrites it:
        // "P" paired with L1 and then L2 leaves callPeers["P"] = "from:L2", while L1's forward
        // entry remains.
        callPeers.put(peer, "from:" + callLogId);
    }

    public void putRemoteName(String callLogId, String remoteName) {
        remoteNames.put(callLogId, remoteName);
    }

    public long getStartTime() {
        return startTime;
    }

    public void putLocalName(String callLogId, String localName) {
        localNames.put(callLogId, localName);
    }

    public Call getCurrentCall() {
        return this.currentCall;
    }

    /**
     * Update params for  the current call.
     */
    public void updateCallParams() {

        Core core = LinphoneManager.getCore();
        // Does nothing while the local side is in a conference.
        if (core.getConference() != null && core.getConference().isIn()) {
            return;
        }
        // Uses the core's current call, not the currentCall field.
        Call call = core.getCurrentCall();

        if (call != null) {

            // Params start from the call's own params, are refilled by the helper, and are then
            // sent with call.update to renegotiate the call.
            CallParams params = core.createCallParams(call);

            getHelper().updateParams(core, params);
            call.update(params);

        }
    }

    /**
     * Invoked when no GSM call blocks, when telecom integration is on, or when the check fails.
     */
    public interface GsmCheckCallback {
        void onProceed();
    }

    /**
     * computeVideoSize passes height as the first argument.
     */
    public interface VideoSizeListener {
        void onSizeComputed(int width, int height);
    }

    /**
     * Called after startCall once the GSM check lets the call proceed.
     */
    public interface GsmCallback {
        void onDone();
    }
}

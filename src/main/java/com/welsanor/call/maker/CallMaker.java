/*
 * Places outgoing SIP calls through Linphone, either through the static companion helpers or
 * through a CallMaker instance that checks cellular data settings, fetches SIP credentials,
 * registers them and then dials. The instance flow runs prepareCall, checkCellular, checkAccount,
 * optionally chooseCallType, then dialWithAccount, registerAccount and dial. A CallHost supplies
 * the call options and destination formatting, and it receives every failure. The fetched username
 * and password stay on the instance. They decide whether dial registers first and whether a
 * call-state listener later clears all SIP accounts. Apart from startCall, which goes straight to
 * startCallService, dialing paths end in showCallConfirmDialog, which normalises the number and
 * launches either a presence-check activity or the call service.
 */
package com.welsanor.call.maker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneListener;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;
import com.welsanor.call.custom.views.AddressText;
import com.welsanor.call.healthcare.activities.GetHealthCarePresenceActivity;
import com.welsanor.frsiplibrary.network.AccountFetcher;
import com.welsanor.frsiplibrary.profile.Profile;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.anko.AsyncKt;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreException;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

import unnamed.AppSettings;
import unnamed.CellularDataChecker;
import unnamed.DeviceUtils;
import unnamed.Logger;
import unnamed.NotificationCountHelper;
import kotlin.sequences.SequencesKt;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import androidx.core.view.MenuKt;
import kotlin.Unit;

public final class CallMaker {
    /**
     * Single stateless helper instance; the static methods below and the instance methods call
     * their shared dialing logic through it.
     */
    public static final Companion companion = new Companion();
    /**
     * Returned by getTag; showCallConfirmDialog treats a destination equal to this value as
     * special and leaves it unnormalised.
     */
    public static final String TAG = "Call-Pulling";

    public final Activity activity;
    public final String address;
    public final String groupId;
    public final String server;
    public final String displayName;
    /**
     * Decides whether credentials may be fetched, which call types are offered and how the
     * destination is built; it is also the only place failures from the instance flow are
     * reported.
     */
    public final CallHost callback;
    public final Context context;
    /**
     * May be null, in which case chooseCallType anchors its popup to the activity window's decor
     * view.
     */
    public final View anchorView;
    public final String logTag;

    /**
     * Filled from the account fetch in checkAccount; when both are non-null dialWithAccount
     * registers before dialing, and a non-null username makes dial install the call-state
     * listener.
     */
    public String username;
    public String password;
    public String accountId;
    /**
     * Kept in fields so each lambda can remove itself from LinphoneManager once its job is done;
     * null while not installed.
     */
    public LinphoneListener.RegistrationListener registrationListener;
    public LinphoneListener.CallStateListener callStateListener;

    /**
     * Codes handed to CallHost.onCallFailed by checkAccount, registerAccount and dial.
     */
    public enum FailReason {
        Unknown,
        CellularDisabled,
        NoAccount,
        InvalidAccount,
        AcquireAccountFailed,
        RegistrationFailed,
        NoCallOption,
        InvalidDestination
    }

    /**
     * The selection value passed to these methods is -1 when no menu was shown, otherwise the
     * zero-based index of the entry the user picked from getCallTypeOptions.
     */
    public interface CallHost {
        boolean canAcquireAccount();

        boolean hasAccount();

        /**
         * Only consulted by dial when selection is greater than zero, so index 0 and -1 always
         * produce audio calls.
         */
        boolean isVideoChoice(int selection);

        String formatAddress(String address, int selection);

        String getGroupDestination(String groupId, int selection);

        /**
         * Returning an empty array skips the popup entirely and dials with selection -1.
         */
        String[] getCallTypeOptions(CallMaker maker, boolean supportsVideo);

        void onCallFailed(FailReason reason);
    }

    /**
     * Only stores its arguments; nothing happens until prepareCall is invoked.
     */
    public CallMaker(Activity activity,
                     String address,
                     String groupId,
                     String server,
                     String displayName,
                     CallHost callback,
                     Context context,
                     View anchorView) {
        this.activity = activity;
        this.address = address;
        this.groupId = groupId;
        this.server = server;
        this.displayName = displayName;
        this.callback = callback;
        this.context = context;
        this.anchorView = anchorView;
        this.logTag = "CallMaker";
    }

    // Static shortcuts to the companion's call entry points
    public static final void callVideoNumber(Activity activity, String number) {
        companion.callVideoNumber(activity, number);
    }

    public static final void callVideoWithName(Activity activity, String number, String name) {
        companion.callVideoWithName(activity, number, name);
    }

    public static final void callNumber(Activity activity, String number) {
        companion.callNumber(activity, number);
    }

    public static final void callNumberWithName(Activity activity, String number, String name) {
        companion.callNumberWithName(activity, number, name);
    }

    public static final void placeCall(Activity activity, String number) {
        companion.placeCall(activity, number);
    }

    public static final String getTag() {
        return companion.getTag();
    }

    /**
     * Skips the GSM prompt, the readiness checks and the number normalisation that
     * showCallConfirmDialog applies.
     */
    public static final void startCall(Context context, AddressText address, boolean isVideoCall) {
        companion.startCall(context, address, isVideoCall);
    }

    public final void prepareCall() {
        Logger.info("prepareCall");
        checkCellular();
    }

    public final void checkCellular() {
        Logger.info("checkCellular");
        // checkAccount is not called here directly; it is handed to CellularDataChecker as the
        // callback, so the account step runs only when that checker invokes it.
        CellularDataChecker.Callback receiver = () -> checkAccount();
        checkCellularData(receiver);
    }

    public final void checkCellularData(CellularDataChecker.Callback receiver) {
        // Supplies the roaming and mobile-data message and preference string resources the checker
        // uses for its decision.
        CellularDataChecker.check(
                activity,
                R.string.roaming_call,
                R.string.data_call,
                R.string.pref_roaming_data_for_call,
                R.string.pref_mobile_data_for_call,
                receiver);
    }

    /**
     * Three outcomes: fail with NoAccount, fetch credentials asynchronously and continue in the
     * callback, or fall back to the companion's plain flow without an account.
     */
    public final void checkAccount() {
        Logger.info("checkAccount");
        Core core = LinphoneManager.getCore();
        ProxyConfig defaultConfig = core.getDefaultProxyConfig();
        // With no default proxy config, a call can only be made with fetched credentials, so a
        // host that forbids fetching ends the flow here.
        if (defaultConfig == null && !callback.canAcquireAccount()) {
            callback.onCallFailed(FailReason.NoAccount);
            Logger.error("Config is null and should not acquire account. Call failed.");
            return;
        }
        if (callback.hasAccount()) {
            // Kept because inside the anonymous callback below, this refers to the callback
            // object, not to the CallMaker.
            CallMaker callMaker = this;
            AccountFetcher.Companion.fetchAccount(
                    context,
                    address,
                    groupId,
                    new AccountFetcher.Callback() {
                        @Override
                        public void onFailure() {
                            callback.onCallFailed(FailReason.AcquireAccountFailed);
                        }

                        @Override
                        public void onSuccess(String accountId,
                                              String username,
                                              String password) {
                            // Missing credentials are tolerated only when a default proxy config
                            // exists; they are then stored as null and dialWithAccount dials
                            // without registering.
                            if (defaultConfig == null
                                    && (username == null || password == null)) {
                                callback.onCallFailed(FailReason.AcquireAccountFailed);
                                return;
                            }
                            callMaker.setAccountId(accountId);
                            callMaker.username = username;
                            callMaker.password = password;
                            // Group calls skip the call-type menu and dial with selection -1.
                            if (callMaker.groupId != null) {
                                callMaker.dialWithAccount(-1);
                            } else {
                                callMaker.chooseCallType();
                            }
                        }
                    });
            // The fetch is asynchronous; the rest of the flow continues inside the callback above.
            return;
        }
        // Reached when the host reports no account to fetch; a null address is passed on as an
        // empty string.
        String safeAddress = address == null ? "" : address;
        companion.callWithChoice(activity, safeAddress, displayName);
    }

    public final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final void chooseCallType() {
        Logger.info("chooseCallType");
        // The popup menu is a view and must be built on the UI thread, so the host is queried and
        // the menu shown from there.
        AsyncKt.runOnUiThread(context, uiContext -> {
            String[] callTypes =
                    callback.getCallTypeOptions(
                            this,
                            CallManager.isVideoUiEnabled(context));
            // No options means no choice to make, so the call goes out with selection -1 without
            // showing a menu.
            if (callTypes.length == 0) {
                dialWithAccount(-1);
                return Unit.INSTANCE;
            }

            PopupMenu popupMenu = new PopupMenu(context,
                    anchorView != null ? anchorView : activity.getWindow().getDecorView());
            for (String label : callTypes) {
                popupMenu.getMenu().add(label);
            }
            PopupMenu.OnMenuItemClickListener listener =
                    new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Menu menu = popupMenu.getMenu();
                            // The chosen option is passed on as its position in the menu
                            int selection = SequencesKt.indexOf(MenuKt.getChildren(menu), item);
                            // For options {audio, video}, tapping the second entry gives selection
                            // 1, which dial later passes to isVideoChoice.
                            dialWithAccount(selection);
                            return true;
                        }
                    };
            popupMenu.setOnMenuItemClickListener(listener);
            popupMenu.show();
            return Unit.INSTANCE;
        });
    }

    /**
     * Registration is attempted only when both credentials are present; otherwise the call is
     * dialed directly without registering.
     */
    public final void dialWithAccount(int selection) {
        if (username != null && password != null) {
            registerAccount(username, password, selection);
        } else {
            dial(selection);
        }
    }

    public final void registerAccount(String username,
                                      String password,
                                      int selection) {
        Logger.info("registerAccount");
        if (username == null || password == null) {
            return;
        }
        // A null config means the account could not be set up at all, so the failure is reported
        // at once instead of waiting for a state change.
        ProxyConfig config = LinphoneManager
                .getInstance()
                .registerSipAccount(username, password, server, true);
        ProxyConfig proxyConfig = config;
        if (config == null) {
            callback.onCallFailed(FailReason.RegistrationFailed);
            return;
        }
        // Dial once the account is registered; drop all accounts again if registration fails
        registrationListener = (changedConfig, state) -> {
            // The listener receives changes for every proxy config, so it reacts only to the one
            // created above.
            if (!Objects.equals(changedConfig, proxyConfig)) {
                return;
            }
            if (state == RegistrationState.Ok) {
                // Removed before dialing so that a later registration refresh of the same config
                // does not dial a second time.
                LinphoneManager.removeListener(registrationListener);
                registrationListener = null;
                dial(selection);
            } else if (state == RegistrationState.Failed) {
                LinphoneManager.removeListener(registrationListener);
                registrationListener = null;
                callback.onCallFailed(FailReason.RegistrationFailed);
                // All SIP accounts are dropped, not just this one. States other than Ok and Failed
                // leave the listener installed and waiting.
                LinphoneManager.getInstance().clearAllSipAccount();
            }
        };
        LinphoneManager.addListener(registrationListener);
    }

    public final void dial(int selection) {
        Logger.info("dial");

        // The address takes precedence over the group: with an address the host formats it;
        // otherwise a groupId goes through getGroupDestination; with neither, the empty string
        // triggers InvalidDestination below.
        String destination =
                address != null ? callback.formatAddress(address, selection)
                        : groupId != null ? callback.getGroupDestination(groupId, selection)
                                : "";
        if (destination.length() == 0) {
            callback.onCallFailed(FailReason.InvalidDestination);
            return;
        }
        // With the host from tryRegisterAndCall, isVideoChoice is selection == 1, so picking Video
        // (index 1) gives a video call, while Audio (index 0) or no menu (-1) gives audio.
        boolean isVideo = selection > 0 ? callback.isVideoChoice(selection) : false;

        // Built in code with no attributes, only to carry the number, display name and server into
        // the confirm dialog.
        AddressText text = new AddressText(
                context,
                null
        );
        text.setDisplayedName(displayName);
        text.setText(destination);
        text.setServer(server);
        // Instance calls are never started as background calls.
        companion.showCallConfirmDialog(
                context,
                text,
                isVideo,
                false
        );

        // Only calls made with fetched credentials need their accounts cleaned up afterwards.
        if (username != null) {
            // Clear the accounts once this account's last call has ended
            callStateListener = (callObj, cstate, message) -> {
                // Reads the username field each time a state change arrives, and ignores calls
                // from any other account.
                if (!Objects.equals(callObj.getCallLog().getFromAddress().getUsername(),
                        this.username)) {
                    return;
                }
                if (cstate == Call.State.Error || cstate == Call.State.End) {
                    // Cleanup waits until no calls remain at all, so a second concurrent call
                    // keeps the accounts registered.
                    if (LinphoneManager
                            .getCore()
                            .getCallsNb() == 0) {
                        LinphoneManager.getInstance().clearAllSipAccount();
                        LinphoneManager.removeListener(callStateListener);
                        callStateListener = null;
                    }
                }
            };
            LinphoneManager.addListener(callStateListener);
        }
    }

    /**
     * Stateless entry points used both by the static shortcuts and by the instance flow.
     */
    public static final class Companion {
        public Companion() {
        }

        public final void callNumber(Activity activity, String number) {
            callNumberWithName(activity, number, "");
        }

        /**
         * Video-only devices go through startOutgoingCall, which places a background video call.
         * Otherwise the account flow is tried, and only if it is disabled is a plain audio
         * confirmation shown.
         */
        public final void callNumberWithName(Activity activity, String number, String name) {
            if (DeviceUtils.isVideoOnly(activity)) {
                startOutgoingCall(activity, number, name);
            } else if (!tryRegisterAndCall(activity, number, name)) {
                AddressText text = new AddressText(
                        activity,
                        null
                );
                text.setText(number);
                text.setDisplayedName(name);
                showCallConfirmDialog(activity, text, false, false);
            }
        }

        public final void callVideoNumber(Activity activity, String number) {
            callVideoWithName(activity, number, "");
        }

        public final void callVideoWithName(Activity activity, String number, String name) {
            if (DeviceUtils.isVideoOnly(activity)) {
                startOutgoingCall(activity, number, name);
            } else if (!tryRegisterAndCall(activity, number, name)) {
                // Marks the number as video-accepted and turns on the H264 codec before the video
                // call starts.
                CallManager.getInstance().putRemoteName(number, "video_accepted");
                setH264Enabled(true);
                AddressText text = new AddressText(
                        activity,
                        null
                );
                text.setText(number);
                text.setDisplayedName(name);
                showCallConfirmDialog(activity, text, true, false);
            }
        }

        /**
         * Conference URIs never get a choice and go straight to the audio path; other numbers try
         * the account flow first.
         */
        public final void callWithChoice(Activity activity, String number, String name) {
            if (CallManager.isConferenceUri(number)) {
                callNumberWithName(activity, number, name);
            } else if (!tryRegisterAndCall(activity, number, name)) {
                if (CallManager.isVideoUiEnabled(activity)) {
                    // The negative button places an audio call and the positive button a video
                    // call; each goes back through the matching companion method.
                    showCallTypeDialog(activity,
                            (dialog, which) -> CallMaker.companion.callNumberWithName(activity, number, name),
                            (dialog, which) -> CallMaker.companion.callVideoWithName(activity, number, name)
                    );
                } else {
                    callNumberWithName(activity, number, name);
                }
            }
        }

        public final void placeCall(Activity activity, String number) {
            startOutgoingCall(activity, number, "");
        }

        /**
         * Refuses to start while any call is active. Calls placed through here are always video
         * calls started in the background.
         */
        public final void startOutgoingCall(Activity activity, String number, String name) {
            Core core = LinphoneManager.getCore();
            if (core != null && CallManager.getActiveCalls(core).size() > 0) {
                Logger.info("There's an ongoing call. Cannot make outgoing call");
                return;
            }
            if (!tryRegisterAndCall(activity, number, name)) {
                CallManager.getInstance().putRemoteName(number, "video_accepted");
                setH264Enabled(true);
                AddressText text = new AddressText(
                        activity,
                        null
                );
                text.setText(number);
                text.setDisplayedName(name);
                showCallConfirmDialog(activity, text, true, true);
            }
        }

        /**
         * Returns true when the CallMaker flow has taken over, including its own failure toast,
         * and false when it is disabled so the caller shows its own dialog.
         */
        public final boolean tryRegisterAndCall(Activity activity, String number, String name) {
            if (DeviceUtils.isCallMakerEnabled()) {
                String defaultDomain = Profile.getDomain(activity);
                // Both account checks repeat isCallMakerEnabled, which is true at this point, so
                // the flow always fetches credentials. Addresses are used unchanged, and audio and
                // video options are offered only when the video UI is enabled.
                CallHost callbacks = new CallHost() {
                    @Override
                    public boolean canAcquireAccount() {
                        return DeviceUtils.isCallMakerEnabled();
                    }

                    @Override
                    public boolean hasAccount() {
                        return DeviceUtils.isCallMakerEnabled();
                    }

                    @Override
                    public boolean isVideoChoice(int selection) {
                        return selection == 1;
                    }

                    @Override
                    public String formatAddress(String address, int selection) {
                        return address;
                    }

                    @Override
                    public String getGroupDestination(String groupId, int selection) {
                        return "";
                    }

                    @Override
                    public String[] getCallTypeOptions(CallMaker maker,
                                                       boolean supportsVideo) {
                        if (DeviceUtils.isCallMakerEnabled() && supportsVideo) {
                            return new String[]{
                                    activity.getString(R.string.audio_call),
                                    activity.getString(R.string.video_call)
                            };
                        }
                        return new String[]{};
                    }

                    @Override
                    public void onCallFailed(FailReason reason) {
                        Logger.error("CallMaker failed with reason:" + reason);
                        Toast.makeText(activity, R.string.call_failed, Toast.LENGTH_SHORT).show();
                    }
                };
                String resolvedName = name == null ? "" : name;
                // No groupId and no anchor view; the profile's domain becomes the server for
                // registration and the call.
                CallMaker maker =
                        new CallMaker(
                                activity,
                                number,
                                null,
                                defaultDomain,
                                resolvedName,
                                callbacks,
                                activity,
                                null);
                maker.prepareCall();
                return true;
            }
            return false;
        }

        public final void showCallTypeDialog(Activity activity,
                                             DialogInterface.OnClickListener audioListener,
                                             DialogInterface.OnClickListener videoListener) {
            // Showing a dialog on a finishing activity is skipped so the builder is never attached
            // to a window that is going away.
            if (activity.isFinishing()) {
                return;
            }

            AlertDialog.Builder builder = AppSettings.createAlertDialogBuilder(activity);
            builder.setTitle(activity.getString(R.string.choose_call_type))
                    .setCancelable(true)
                    .setNegativeButton(activity.getString(R.string.call_audio), audioListener)
                    .setPositiveButton(activity.getString(R.string.button_video), videoListener);
            builder.show();
        }

        /**
         * All work happens inside onProceed of the GSM prompt, so nothing is normalised or started
         * until the user proceeds.
         */
        public final void showCallConfirmDialog(Context context, AddressText address, boolean isVideo, boolean isBackground) {
            CallManager.showGsmCallDialog(
                    context,
                    context.getString(R.string.start_call_while_gsm_is_active),
                    context.getString(R.string.proceed),
                    new CallManager.GsmCheckCallback() {
                        @Override
                        public void onProceed() {
                            // A stack that is not ready for calls produces a toast and stops here
                            // instead of starting the service.
                            if (!CallManager.isReadyForCalls()) {
                                Logger.info("Outgoing failed.");
                                Toast.makeText(context, "Outgoing call failed. Please try again", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Core core = LinphoneManager.getCore();
                            // Only calls in the four outgoing setup states block a new call;
                            // established or incoming calls are not checked here.
                            if (core != null && CallActions.getCallsInStates(core, Arrays.asList(Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging, Call.State.OutgoingEarlyMedia)).size() > 0) {
                                Toast.makeText(context, context.getString(R.string.cant_make_call_when_another_call_is_ringing), Toast.LENGTH_LONG).show();
                                return;
                            }
                            String displayName = String.valueOf(address.getText());
                            // Special destinations are kept as they are; plain numbers lose spaces, brackets and dashes
                            if (!Objects.equals(displayName, NotificationCountHelper.Companion.getReservedDestination())) {
                                if (!displayName.contains("Conference-")) {
                                    if (!Objects.equals(displayName, CallMaker.companion.getTag())) {
                                        if (!displayName.contains("IMCall-")) {
                                            if (!displayName.contains("IMConference-")) {
                                                displayName = displayName.trim();
                                                displayName = displayName.replace(" ", "");
                                                displayName = displayName.replace("(", "");
                                                displayName = displayName.replace(")", "");
                                                if (displayName.contains("@")) {
                                                    String domain = displayName.substring(displayName.indexOf("@"), displayName.length());
                                                    String substring = displayName.substring(0, displayName.indexOf("@"));
                                                    displayName = substring.replace("-", "") + domain;
                                                } else {
                                                    displayName = displayName.replace("-", "");
                                                }
                                                address.setText(displayName);
                                            }
                                        }
                                    }
                                }
                            }

                            // The presence activity receives the number, name and video flag but
                            // not isBackground.
                            if (DeviceUtils.isHealthCare() && AppSettings.getCheckUserPresenceForCalls(context)) {
                                Intent bundle = new Intent(context, GetHealthCarePresenceActivity.class);
                                int flags = 268435460;
                                bundle.addFlags(flags);

                                bundle.putExtra(
                                        "com.welsanor.call.healthcare.activities.GetPresenceActivity.NUMBER",
                                        String.valueOf(address.getText())
                                );

                                bundle.putExtra(
                                        "com.welsanor.call.healthcare.activities.GetPresenceActivity.DISPLAY_NAME",
                                        address.getDisplayedName()
                                );

                                bundle.putExtra(
                                        "com.welsanor.call.healthcare.activities.GetPresenceActivity.IS_VIDEO_CALL",
                                        isVideo
                                );

                                context.startActivity(bundle);
                            } else {
                                // The companion instance is the same one whose method is running,
                                // so this is a plain call to startCallService.
                                companion.startCallService(context, address, isVideo, isBackground);
                            }
                        }
                    }
            );
        }

        public final String getTag() {
            return TAG;
        }

        public final void startCall(Context context, AddressText address, boolean isVideoCall) {
            startCallService(context, address, isVideoCall, false);
        }

        /**
         * Sends the outgoing call to the service class that CallManager reports, with the number,
         * the video flag, the display name and the background flag as extras.
         */
        public final void startCallService(Context context, AddressText address, boolean isVideoCall, boolean isBackground) {
            Intent bundle = new Intent(context, CallManager.getInstance().getCallServiceClass());
            bundle.setAction("com.welsanor.call.service.FrsipCallService.OUTGOING_CALL");

            bundle.putExtra(
                    "com.welsanor.call.service.FrsipCallService.OUTGOING_CALL_NUMBER",
                    String.valueOf(address.getText())
            );

            bundle.putExtra(
                    "com.welsanor.call.service.FrsipCallService.IS_VIDEO_CALL",
                    isVideoCall
            );

            bundle.putExtra(
                    "com.welsanor.call.service.FrsipCallService.DISPLAY_NAME",
                    address.getDisplayedName()
            );

            bundle.putExtra(
                    "com.welsanor.call.service.FrsipCallService.BACKGROUND",
                    isBackground
            );

            // The server extra is added only when non-empty, so calls without a server omit it.
            if (address.getServer().length() > 0) {
                bundle.putExtra(
                        "com.welsanor.call.service.FrsipCallService.SERVER",
                        address.getServer()
                );
            }

            // From API 26 a background start needs startForegroundService, after which the service
            // must promote itself to the foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Logger.error("Start call foreground service initiateCall");
                FirebaseCrashlytics.getInstance().log("Start call foreground service initiateCall");
                context.startForegroundService(bundle);
            } else {
                context.startService(bundle);
            }
        }

        /**
         * The -1 rate and channel arguments match H264 at any clock rate or channel count. Nothing
         * happens when the core is unavailable or has no H264, and a CoreException is only
         * printed.
         */
        public final void setH264Enabled(boolean enabled) {
            PayloadType payloadType;
            Core core = LinphoneManager.getCoreIfAvailable();
            if (core != null && (payloadType = core.getPayloadType("H264", -1, -1)) != null) {
                try {
                    payloadType.enable(enabled);
                } catch (CoreException throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }
}

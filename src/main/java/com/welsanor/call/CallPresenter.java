/*
 * Drives an in-call screen. User actions on a linphone Call are applied to the call and mirrored
 * into CallView, and events go to CallViewListener; the actions are pause and resume, mute,
 * recording, video toggling, hang-up, parking, transfer, camera switching, zoom and pan. The
 * constructor attaches the presenter to the view and seeds the video flags. start() syncs the
 * view, builds the gesture detectors once and begins a one-second quality poll, and destroy()
 * releases the detectors and stops that poll. Video state lives in videoEnabled, videoVisible and
 * per-username CallManager entries, and changes reach the remote side as SIP INFO docControl
 * messages.
 */
package com.welsanor.call;

import android.content.ClipData;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welsanor.call.parking.CallParkingManager;
import com.welsanor.call.service.FrsipCallService;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Content;
import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.InfoMessage;
import org.linphone.core.PayloadType;

import unnamed.CallControls;
import unnamed.CallRecorder;
import unnamed.ContactInfo;
import unnamed.DragListener2;
import unnamed.FeatureFlags;
import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.ScaleDetector;
import unnamed.ScaleDetectorFactory;
import unnamed.AppSettings;
import unnamed.SipHeaderStore;
import unnamed.VideoCallbacks;

/**
 * The Presenter in charge of managing everything in the call view.
 */
public abstract class CallPresenter
        implements CallControls,
                   VideoCallbacks,
                   GestureDetector.OnGestureListener,
                   DragListener2 {
    /**
     * Most view calls below are guarded by isAttached(), so the view can be detached while posted
     * tasks are still pending.
     */
    public final CallView view;
    public Context context;
    public Core core;
    public Call call;
    public CallViewListener listener;
    /**
     * Whether local video is on from the presenter's side. handleVideoToggle, enableVideoForCall,
     * onVideoPermissionResult and syncVideoWithCall change it, and start(), toggleRecording and
     * toggleCallState read it.
     */
    public boolean videoEnabled;
    /**
     * Defaults to true and is changed through setVideoAllowed; within this class it is only read
     * by isVideoAllowed.
     */
    public boolean videoAllowed = true;
    /**
     * Cleared by the first start(), so the detectors are built and the initial video surface is
     * decided just once per presenter.
     */
    public boolean firstTime = true;
    /**
     * Current zoom factor of the remote video; onScale multiplies and clamps it, and onScroll pans
     * only while it is above 1.
     */
    public float zoomScale = 1.0f;
    public boolean useWebView = false;
    /**
     * True while a video permission dialog from onVideoInfoReceived is open, so further video
     * notifications do not open a second one; each PermissionCallback method resets it.
     */
    public boolean permissionPrompted = false;
    public GestureDetector gestureDetector;
    public ScaleDetector touchDetector;
    /**
     * Zoom focus point passed to call.zoom, kept by onScroll in the range 0 to 1; both coordinates
     * start at 0.
     */
    public float focusX;
    public float focusY;
    /**
     * Whether the remote video should be visible; unlike videoEnabled, the constructor and start()
     * derive it only when CallActions.isVideoBlocked is false.
     */
    public boolean videoVisible = false;
    /**
     * Tracks whether the controls overlay counts as shown, which decides which way toggleControls
     * goes.
     */
    public boolean controlsShown = true;
    /**
     * Handlers built with the no-argument constructor bind to the Looper of the constructing
     * thread, so the presenter must be created on a thread with a Looper. uiHandler runs the
     * auto-hide, qualityHandler the quality poll, infoHandler the delayed INFO send and
     * hangupHandler the delayed hang-up.
     */
    public Handler uiHandler = new Handler();
    public Handler qualityHandler = new Handler();
    public Handler delayHandler = new Handler();
    public Handler infoHandler = new Handler();
    public Handler hangupHandler = new Handler();
    public FrsipCallService callService;
    public CallManager callManager;
    public boolean videoPaused = false;
    // Set while a web page is shown or the controls are locked; keeps the controls from hiding or showing.
    public boolean controlsLocked = false;
    /**
     * Set when the in-progress web page reports a load error.
     */
    public boolean webError = false;
    /**
     * True while loadInProgressPage has loaded a page from the SIP header; exposed through
     * isUriInProgress.
     */
    public boolean uriInProgress = false;
    /**
     * The other leg of a transfer. updateTransferState resolves it from the peer address
     * CallManager stores for this call id, and it stays null until then.
     */
    public Call transferCall;
    /**
     * Last quality level applied to the icon; -1 means none yet, so the first poll normally sets
     * an icon.
     */
    public int callQuality = -1;
    /**
     * Call for which the video permission dialog was last opened; onGranted and cancel clear it,
     * onDenied does not.
     */
    public Call pendingCall;

    /**
     * Auto-hide for the controls, posted 3 seconds after showControls or a hiding updateVideoView.
     * It hides only when the view is attached, interaction is not locked and the core still has a
     * current call.
     */
    public Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (view.isAttached()
                    && !view.isInteractionLocked()
                    && core.getCurrentCall() != null) {
                hideControls();
            }
        }
    };

    /**
     * Polls the call quality once a second while listener and call are set. The float from
     * getCurrentQuality is truncated to int and mapped to four icons: 4 or 5 gives indicator 3, 3
     * gives 2, and 1 or 2 gives 1; anything else gives 0, so 3.7 becomes 3 and shows indicator 2.
     * The icon is pushed only when the level changes. The task reposts itself, so it stops once
     * listener or call is null or removeQualityUpdates runs.
     */
    public Runnable qualityTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null && call != null) {
                int quality = (int) call.getCurrentQuality();
                if (callQuality != quality) {
                    callQuality = quality;
                    switch (callQuality) {
                        case 5:
                        case 4:
                            listener.setQualityIcon(R.drawable.call_quality_indicator_3);
                            break;
                        case 3:
                            listener.setQualityIcon(R.drawable.call_quality_indicator_2);
                            break;
                        case 2:
                        case 1:
                            listener.setQualityIcon(R.drawable.call_quality_indicator_1);
                            break;
                        default:
                            listener.setQualityIcon(R.drawable.call_quality_indicator_0);
                    }
                }
                qualityHandler.postDelayed(qualityTask, 1000L);
            }
        }
    };

    /**
     * Constructor of the presenter. The Presenter needs the attached view, the data to work with
     * and a listener to work with the media.
     *
     * @param context A usable context.
     * @param view The view associated to this presenter.
     * @param core The core currently working with the calls.
     * @param call The call which media should be controlled by this presenter.
     * @param showVideoOnStart A flag indicating if the video should be on upon starting.
     * @param useWebView Use a web view.
     * @param callService The call service.
     * @param listener The listener for the presenter.
     */
    public CallPresenter(Context context,
                         CallView view,
                         Core core,
                         Call call,
                         boolean showVideoOnStart,
                         boolean useWebView,
                         FrsipCallService callService,
                         CallViewListener listener) {
        this.context = context;
        this.view = view;
        // The view gets this presenter before core, call and listener are assigned below.
        this.view.attachPresenter(this);
        this.core = core;
        this.call = call;
        // A call counts as video here only if its remote params enable video and low-bandwidth
        // mode is off.
        boolean videoCall = CallActions.isVideoCall(call)
                && this.call.getRemoteParams().isVideoEnabled()
                && !this.call.getRemoteParams().isLowBandwidthEnabled();
        boolean isVideoBlocked = CallActions.isVideoBlocked(this.context, this.call);
        boolean showVideo = showVideoOnStart && !isVideoBlocked;
        videoVisible = showVideo;
        // showVideo already requires showVideoOnStart, so videoEnabled ends up equal to
        // showVideoOnStart. videoVisible also needs unblocked video: a blocked call started with
        // showVideoOnStart true gets videoEnabled true and videoVisible false.
        videoEnabled = showVideoOnStart || (videoCall && showVideo) ? true : false;
        this.useWebView = useWebView;
        this.listener = listener;
        // CallManager is a shared singleton whose per-username entries are read and written
        // throughout this class.
        callManager = CallManager.getInstance();
        this.callService = callService;
    }

    @Override
    public boolean startDrag(MotionEvent event, View view) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), null, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the preview window on the screen.
     *
     * @param window An object that may represent a valid window.
     */
    @Override
    public void setPreviewWindow(Object window) {
        core.setNativePreviewWindowId(window);
    }

    /**
     * Clear the preview window.
     */
    public void clearPreviewWindow() {
        // Passing null detaches the local camera preview from any window.
        core.setNativePreviewWindowId(null);
    }

    /**
     * Set the remote video window.
     *
     * @param videoView The new window.
     */
    @Override
    public void setVideoWindow(TextureView videoView) {
        core.setNativeVideoWindowId(videoView);
    }

    /**
     * Start the controller.
     */
    @Override
    public void start() {
        boolean isCameraOn = CallActions.isCameraOn(call);
        boolean isVideoBlocked = CallActions.isVideoBlocked(context, call);
        // Video is wanted on start if it was already enabled, or if the call has the camera on and
        // video is not blocked. videoVisible then excludes blocked video even when videoEnabled is
        // true.
        boolean showVideoOnStart = videoEnabled
                || (call != null
                && isCameraOn
                && !isVideoBlocked);
        videoVisible = showVideoOnStart
                && !isVideoBlocked;
        // setPauseState(true) marks the call as running and false as paused, the same convention
        // toggleCallState uses when it pauses or resumes.
        view.setPauseState(!CallManager.isCallOnHold(core, call));
        updateMuteState();
        updateRecordState();
        updateHoldView();
        Logger.debug("TAG_VIDEO:start(): showVideoOnStart:" + showVideoOnStart);
        Logger.debug("TAG_VIDEO:start(): mIsFirstTime:" + firstTime);
        Logger.debug(
                "TAG_VIDEO:start(): CallManager.isCallOnHold(mCore, mCall):"
                        + CallManager.isCallOnHold(core, call));
        // Detectors and the initial video surface are set up only on the first start(); destroy()
        // clears the detectors but does not reset firstTime.
        if (firstTime) {
            firstTime = false;
            gestureDetector = new GestureDetector(context, this);
            touchDetector = ScaleDetectorFactory.create(context, this);
            // This local shadows the field, so the surface is shown only when the call is not on
            // hold. A held call then has its pause state forced off again just below.
            boolean videoVisible = !CallManager.isCallOnHold(core, call) && showVideoOnStart;
            displayVideo2(videoVisible);
            if (CallManager.isCallOnHold(core, call)) {
                view.setPauseState(false);
            }
        }
        // Runs on every start(), so when no in-progress URI header exists it also clears
        // controlsLocked and hides the web view.
        loadInProgressPage();
        if (listener != null) listener.onVideoStartup(call, showVideoOnStart);
        showControls();
        updateTransferState();
        updateVideoOverlayState();
        // The requested video size is a quarter of the screen, passed height first: a 1080 by 1920
        // screen gives getVideoSize 480 and 270. The callback resizes only while the view is still
        // attached.
        DisplayMetrics metrics = new DisplayMetrics();
        view.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        CallManager.getVideoSize(view.getActivity(), height / 4, width / 4, new CallManager
                .VideoSizeListener() {
            @Override
            public void onSizeComputed(int width, int height) {
                if (view.isAttached()) {
                    view.setVideoSize(width, height);
                }
            }
        });
        // Begins the one-second quality poll; destroy() removes it through removeQualityUpdates.
        qualityHandler.postDelayed(qualityTask, 1000L);
        if (videoEnabled) {
            String remoteUsername = call.getRemoteAddress().getUsername();
            // While video is on, the per-username flag from callManager.getFlag can veto it. A
            // false flag turns videoEnabled off, hides the video through switchVideo2 without
            // updating the call, and refreshes the view.
            Boolean isCameraViewEnabled = callManager.getFlag(remoteUsername);
            if (!isCameraViewEnabled) {
                Logger.debug("TAG_VIDEO: callExtension: "
                        + remoteUsername
                        + ",isCameraViewEnabled: "
                        + isCameraViewEnabled);
                videoEnabled = !videoEnabled;
                switchVideo2(videoEnabled, false);
                view.refreshVideoState();
            }

            // A stored remote video state that is non-empty and not video_declined is shown again
            // through handleRemoteVideoState.
            String remoteVideoViewState = callManager.getDisplayNameOf(remoteUsername);
            Logger.debug("TAG_VIDEO: remoteVideoViewState: " + remoteVideoViewState);
            if (!remoteVideoViewState.equals("")) {
                if (!remoteVideoViewState.equals("video_declined")) {
                    handleRemoteVideoState(remoteVideoViewState);
                }
            }
        }
    }

    /**
     * Destroys the presenter and all associated elements.
     */
    @Override
    public void destroy() {
        // Only the scale detector needs release(); the gesture detector is just dropped.
        if (gestureDetector != null) {
            gestureDetector = null;
        }
        if (touchDetector != null) {
            touchDetector.release();
            touchDetector = null;
        }
        removeQualityUpdates();
    }

    public void removeQualityUpdates() {
        qualityHandler.removeCallbacks(qualityTask);
    }

    /**
     * Show the controls overlay.
     */
    @Override
    public void showControls() {
        // Each call cancels any pending auto-hide and posts a new one, so the controls stay up 3
        // seconds after the last showControls. refreshCallView also rechecks whether a transfer is
        // ready.
        if (view.isAttached()) {
            if (hideControlsTask != null) uiHandler.removeCallbacks(hideControlsTask);
            controlsShown = true;
            if (listener != null) listener.onControlsShown();
            view.showControlsOverlay();
            refreshCallView();
            uiHandler.postDelayed(hideControlsTask, 3000L);
        }
    }

    /**
     * Hide the controls overlay.
     */
    public void hideControls() {
        // A held call keeps its controls visible unless they are locked. When locked, the state
        // still flips to hidden and the listener is told, but the view's controls stay as they
        // are; this is how setOnHold keeps frozen controls on screen.
        if (CallManager.isCallOnHold(core, call) && !controlsLocked) return;
        controlsShown = false;
        if (listener != null) listener.onControlsHidden();
        if (view.isAttached()) {
            if (!controlsLocked) view.hideControlsView();
        }
        updateVideoOverlay();
    }

    /**
     * Toggles between controls and no controls overlay.
     */
    @Override
    public void toggleControls() {
        // Without a current call in the core this always shows the controls, even if they are
        // already marked shown.
        if (controlsShown && core.getCurrentCall() != null) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * End the call the user is in.
     */
    @Override
    public void endCall() {
        // sendDocControlMessage holds the busy flag until its delayed INFO is sent. Hanging up
        // then waits the same 1.5 seconds, so when both handlers share a looper the INFO posted
        // earlier runs first.
        if (CallManager.getInstance().isBusy())
            endCallWithDelay();
        else
            terminateCall();
    }

    /**
     * Toggle video during the call depending on the call state.
     */
    @Override
    public void handleVideoToggle() {
        // Does nothing for a non-video call or when video is blocked. With the camera already on,
        // the toggle flips videoEnabled directly; otherwise it first checks whether a video
        // request may be made at all.
        boolean isVideoCall = CallActions.isVideoCall(call);
        boolean isVideoBlocked = CallActions.isVideoBlocked(context, call);

        if (isVideoCall && !isVideoBlocked) {
            if (CallActions.isCameraOn(call)) {
                // Turning video on needs PermissionUtils.hasPermission(context, 4); turning it off
                // does not. true becomes false, and false becomes true only with that permission,
                // otherwise it stays false.
                videoEnabled = !videoEnabled
                        && PermissionUtils.hasPermission(context, 4)
                        ? true : false;
                if (videoEnabled) {
                    videoVisible = videoEnabled;
                    setH264Enabled(true);
                }
                // Stores the new state under the remote username with putHoldState and switches
                // the local view without updating the call. The remote side is told at once with
                // an on or off docControl INFO.
                callManager.putHoldState(call.getRemoteAddress().getUsername(), videoEnabled);
                switchVideo2(videoEnabled, false);
                view.refreshVideoState();
                sendDocControl(call, videoEnabled ? "on" : "off");
            } else {
                // A true getHoldState for this username, which enableVideoAndShow stores, turns
                // this press into a video_declined status message and nothing else.
                if (CallManager.getInstance().getHoldState(
                        call.getRemoteAddress().getUsername())) {
                    view.showRemoteVideoStatus("video_declined");
                    return;
                }
                videoEnabled = !videoEnabled
                        && PermissionUtils.hasPermission(context, 4)
                        ? true : false;
                // The camera state is written even when the permission check failed; then it is
                // set to false and nothing further happens.
                CallActions.setCameraState(call, videoEnabled);
                if (videoEnabled) {
                    // Enabling records requested_video_permission for the username and updates the
                    // call through enableVideoWithParams. It answers video_accepted at once if a
                    // video state is already stored for this username.
                    CallManager.getInstance()
                            .putRemoteName(call.getRemoteAddress().getUsername(),
                                    "requested_video_permission");
                    videoVisible = videoEnabled;
                    enableVideoWithParams(call, true);
                    if (CallManager.getInstance()
                            .getVideoState(call.getRemoteAddress().getUsername())) {
                        sendDocControl(call, "video_accepted");
                    }
                    switchVideo2(true, false);
                    view.refreshVideoState();
                }
            }
        }
    }

    public final void setH264Enabled(boolean b) {
        // Uses the core from LinphoneManager rather than the core field; -1 for rate and channels
        // matches any. A missing core or payload makes this a no-op.
        Core core = LinphoneManager.getCoreIfAvailable();
        if (core != null) {
            PayloadType h264 = core.getPayloadType(
                    "H264",
                    -1,
                    -1
            );
            if (h264 != null) h264.enable(b);
        }
    }

    /**
     * Toggle the recording state based on the current state of the call.
     */
    @Override
    public void toggleRecording() {
        // Acts only when video is off, a wired headset is in, or a recording is already running;
        // otherwise the press is ignored. For a recorded call it stops an active recording,
        // resumes a paused one and starts an idle one; an unrecorded call gets a new recording.
        if (!videoEnabled || AppSettings.isWiredHeadsetOn2(context) || isRecording()) {
            CallRecorder.RecorderControls controls = CallRecorder.controls;
            if (controls.isCallRecorded(call)) {
                if (controls.isRecordingActive()) {
                    controls.stopRecording(call, true);
                } else if (controls.isPaused()) {
                    controls.resumeRecording(call, true);
                } else {
                    controls.startRecording(call, true);
                }
            } else {
                controls.startNewRecording(call, true);
            }
            updateRecordState();
        }
    }

    /**
     * Report the id of the current call to the listener.
     */
    @Override
    public void reportCallId() {
        // Reads the id from the call log, so call must be non-null here.
        if (listener != null) listener.onCallIdReported(call.getCallLog().getCallId());
    }

    /**
     * Show the video state reported by the remote party.
     *
     * @param state The remote video state.
     */
    public void handleRemoteVideoState(String state) {
        // Only video_accepted changes local state, making the remote video visible; every state
        // string is shown on the view.
        if ("video_accepted".equals(state)) {
            videoVisible = true;
        }
        view.showRemoteVideoStatus(state);
    }

    /**
     * Toggle the state of the call according to it.
     */
    @Override
    public void toggleCallState() {
        // Conference calls are entered or left, and a plain call is paused or resumed. Entering a
        // conference or resuming is refused with an error while a GSM call is active, unless
        // telecom integration is enabled.
        if (call != null) {
            // Make sure the gsm call state is up to date when our action
            // depends on it.
            LinphoneManager.getInstance().updateGsmCallState();
            // GSM counts as free when it is idle or still ringing, as refreshed just above.
            boolean isNotInGSMCall = LinphoneManager.isGsmCallIdle()
                    || LinphoneManager.isGsmRinging();
            boolean isUsingGsmTelecom = LinphoneManager.isTelecomEnabled();
            boolean useCallService = AppSettings.isServerSideConferenceEnabled(context);
            // With server-side conferencing, the conference test and entering or leaving go
            // through CallActions; otherwise the call's own conference and the core's conference
            // methods are used.
            boolean shouldHandleConference = useCallService
                    ? CallActions.isConferenceCall(call) : call.getConference() != null;
            if (shouldHandleConference) {
                if (useCallService) {
                    if (CallActions.isInConference()) {
                        CallActions.leaveConference(core);
                        if (view.isAttached()) view.updateCallButtons();
                    } else if (!isNotInGSMCall && !isUsingGsmTelecom) {
                        if (view.isAttached())
                            view.showErrorMessage(R.string.please_end_your_gsm_call_first_start_call);
                    } else {
                        CallActions.enterConference(core);
                        if (view.isAttached()) view.showCallRunning();
                    }
                } else {
                    if (core.isInConference()) {
                        core.leaveConference();
                        if (view.isAttached()) view.updateCallButtons();
                    } else if (!isNotInGSMCall && !isUsingGsmTelecom) {
                        if (view.isAttached())
                            view.showErrorMessage(R.string.please_end_your_gsm_call_first_start_call);
                    } else {
                        core.enterConference();
                        if (view.isAttached()) view.showCallRunning();
                    }
                }
                // The listener and the service notification are refreshed only on the conference
                // path.
                if (listener != null) listener.onCallStateChanged(call);
                if (callService != null) callService.refreshNotification();
            } else {
                // Pausing hides the video surface if video was enabled or the camera is on, but
                // leaves videoEnabled unchanged.
                if (CallActions.isCallActive(call)) {
                    call.pause();
                    boolean updateVideo = CallActions.isCameraOn(call);

                    if (videoEnabled || updateVideo) {
                        displayVideo2(false);
                    }

                    if (view.isAttached()) {
                        view.updateCallButtons();
                        view.setPauseState(false);
                    }
                } else {
                    // Resuming shows video only if the camera is on, whatever videoEnabled holds.
                    if (isNotInGSMCall || isUsingGsmTelecom) {
                        if (view.isAttached()) view.setPauseState(true);
                        call.resume();
                        if (CallActions.isCameraOn(call)) displayVideo2(true);
                        if (view.isAttached()) view.showCallRunning();
                    } else {
                        if (view.isAttached())
                            view.showErrorMessage(R.string.please_end_your_gsm_call_first_start_call);
                    }
                }
            }
        }
    }

    /**
     * Toggle the mute state during the call.
     */
    @Override
    public void toggleMute() {
        // Flips the microphone on the call itself, then redraws the mute state from the call.
        call.setMicrophoneMuted(!call.getMicrophoneMuted());
        updateMuteState();
    }

    /**
     * Check if a recording is in progress in this call.
     *
     * @return True if there is a call being recorded, false otherwise.
     */
    public final boolean isRecording() {
        // Asks the shared CallRecorder.controls without passing this call, so it reports the
        // recorder's state rather than this call's.
        return CallRecorder.controls.isRecordingActive();
    }

    /**
     * Get the current state of the video allowed.
     *
     * @return True is video is allowed for this call, false otherwise.
     */
    public boolean isVideoAllowed() {
        return videoAllowed;
    }

    /**
     * Check if the video is enabled on this call.
     *
     * @return True if the video is enabled, false otherwise.
     */
    public boolean isVideoEnabled2() {
        return videoEnabled;
    }

    /**
     * Check if the current call is encrypted.
     *
     * @return True if the call is encrypted, false otherwise.
     */
    @Override
    public boolean isEncrypted() {
        return CallActions.isCallEncrypted(call);
    }

    /**
     * Update the current state of the call pause.
     */
    public void updateHoldView() {
        // Held calls get updateCallButtons and running ones showCallRunning; nothing happens while
        // the view is detached.
        if (!view.isAttached()) return;
        if (CallManager.isCallOnHold(core, call)) {
            view.updateCallButtons();
        } else {
            view.showCallRunning();
        }
    }

    /**
     * Refresh the view of the current call.
     */
    public void updateCallView() {
        view.updateCallView();
    }

    /**
     * Display/Set a name in the view.
     *
     * @param name The user's name.
     */
    public void setDisplayName(String name) {
        Logger.debug("FrsipCallPresenter setFullNameText: %s", (name != null ? name : "null"));
        // A null name clears the name text instead of showing a placeholder.
        if (name != null) {
            view.setNameText(name);
        } else {
            view.clearNameText();
        }
    }

    @Override
    public void transferCall() {
        // Calls transferToAnother on transferCall with this presenter's call as argument. Only
        // updateTransferState sets transferCall, so it is null before that has found a peer.
        transferCall.transferToAnother(call);
    }

    @Override
    public void onVideoInfoReceived(Call call, boolean isRemoteVideoEnabled) {
        Logger.debug("TAG_VIDEO: DAUDIO, videoInfoReceived(isRemoteVideoEnabled: " + isRemoteVideoEnabled);
        // Prompts for local video when the remote side reports video. No prompt appears if the
        // camera is on, if CallManager already has a video or hold state for the username, or if
        // FeatureFlags.isAcuteApp() is true.
        if (!CallActions.isCameraOn(call) && !CallManager.getInstance()
                .getVideoState(call.getRemoteAddress().getUsername()) && !CallManager.getInstance()
                .getHoldState(call.getRemoteAddress().getUsername()) && !FeatureFlags.isAcuteApp()) {
            // A pending call blocks a new prompt only for the same remote username; no pending
            // call or a different username counts as exhausted.
            boolean isPendingCallExhausted = pendingCall == null || !call.getRemoteAddress()
                    .getUsername().equals(pendingCall.getRemoteAddress().getUsername());
            if (isRemoteVideoEnabled && isPendingCallExhausted && !permissionPrompted) {
                Logger.debug("DAUDIO, videoInfoReceived(), mView.checkVideoPermission(");
               // onGranted turns the camera on, sends video_accepted after 1.5 seconds, updates
               // the call for video and records video_accepted and selected for the username.
               // onDenied only clears permissionPrompted and keeps pendingCall, so the same
               // username is not prompted again. cancel turns video off without updating the call,
               // sends video_declined and stores a video state that blocks later prompts.
               view.askVideoPermission(context,
                       new PermissionCallback() {
                           @Override
                           public void onGranted() {
                               CallActions.setCameraState(call, true);
                               sendDocControlMessage(call, "video_accepted");
                               enableVideoForCall(call, isRemoteVideoEnabled);
                               CallManager.getInstance()
                                       .putRemoteName(call.getRemoteAddress()
                                                                      .getUsername(),
                                               "video_accepted");
                               pendingCall = null;
                               permissionPrompted = false;
                               CallManager.getInstance()
                                       .putLocalName(call.getRemoteAddress().getUsername(),
                                               "selected");
                           }

                           @Override
                           public void onDenied() {
                               permissionPrompted = false;
                           }

                           @Override
                           public void cancel() {
                               CallActions.setCameraState(call, false);
                               sendDocControlMessage(call, "video_declined");
                               enableVideo(call, false);
                               CallManager.getInstance()
                                       .putVideoState(call.getRemoteAddress().getUsername(), true);
                               CallManager.getInstance()
                                       .putRemoteName(call.getRemoteAddress()
                                                                      .getUsername(),
                                               "video_declined");
                               pendingCall = null;
                               permissionPrompted = false;
                               CallManager.getInstance()
                                       .putLocalName(call.getRemoteAddress().getUsername(),
                                               "selected");
                           }
                       });
               // Set once the dialog is requested: together these block duplicate prompts until a
               // callback clears them, and the username is recorded as popped_up.
               pendingCall = call;
               permissionPrompted = true;
               CallManager.getInstance()
                       .putLocalName(call.getRemoteAddress().getUsername(), "popped_up");
            }
        }
    }

    /**
     * Any logic needed to show the remote video.
     *  @param isVideoVisible
     */
    @Override
    public void switchVideo2(boolean isVideoVisible, boolean show) {
        Logger.debug("TAG_VIDEO: switchVideo(): displayVideo: " + isVideoVisible);
        // Hiding, or any blocked video, with show set builds fresh params with video enabled,
        // turns the camera off and updates the call; show false only hides the view. Showing needs
        // remote params that exist, no low-bandwidth mode and
        // PermissionUtils.hasPermission(context, 4), otherwise nothing changes.
        if (!isVideoVisible || CallActions.isVideoBlocked(context, call)) {
            if (show) {
                CallParams params = core.createCallParams(null);
                params.setVideoEnabled(true);
                call.setCameraEnabled(false);
                call.update(params);
            }
            updateVideoView(false);
        } else {
            if (call.getRemoteParams() != null && !call.getRemoteParams()
                    .isLowBandwidthEnabled() && PermissionUtils.hasPermission(context, 4)) {
                updateVideoView(true);
            }
        }
    }

    public final void displayVideo2(boolean isVisible) {
        Logger.debug("TAG_VIDEO: displayVideo(): isVisible: " + isVisible);
        // Unlike updateVideoView this ignores callManager.getFlag. A failed permission check falls
        // through to clearing and hiding the surface.
        if (view.isAttached()) {
            if (isVisible && PermissionUtils.hasPermission(context, 4)) {
                view.resetVideoView();
                view.showVideoSurface();
                if (listener != null) listener.onVideoShown();
            } else {
                view.clearRemoteVideo();
                view.hideVideoSurface();
                if (listener != null) listener.onVideoHidden();
            }
        }
    }

    public final void endCallWithDelay() {
        // Same hang-up as terminateCall, run 1.5 seconds later on hangupHandler; the call field is
        // read when the task runs.
        hangupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LinphoneManager.getInstance().suppressEndCallTone(call.getCallLog().getCallId());
                if (AppSettings.isServerSideConferenceEnabled(context)) {
                    if (CallActions.isConferenceCall(call)) {
                        terminateAllCalls();
                    } else {
                        call.terminate();
                    }
                } else {
                    if (call.getConference() != null) {
                        core.terminateConference();
                    } else {
                        call.terminate();
                    }
                }
                if (listener != null) listener.onHangUp();
            }
        }, 1500L);
    }

    public final void terminateCall() {
        // The end-call tone is suppressed for this call id before terminating. Under server-side
        // conferencing a conference call ends every call; otherwise a local conference is ended
        // through the core and a plain call alone.
        LinphoneManager.getInstance().suppressEndCallTone(call.getCallLog().getCallId());
        if (AppSettings.isServerSideConferenceEnabled(context)) {
            if (CallActions.isConferenceCall(call)) {
                terminateAllCalls();
            } else {
                call.terminate();
            }
        } else {
            if (call.getConference() != null) {
                core.terminateConference();
            } else {
                call.terminate();
            }
        }
        if (listener != null) listener.onHangUp();
    }

    public final void terminateAllCalls() {
        // After all calls are terminated and tracking reset, a call that CallActions still reports
        // as resumable is resumed; the local call shadows the field.
        for (Call c : CallActions.getAllCalls(core)) c.terminate();
        CallActions.resetCallTracking();
        Call call = CallActions.getResumableCall(core);
        if (call != null) call.resume();
    }

    public final boolean enableVideoWithParams(Call call, boolean enableVideo) {
        // Requires AppSettings.getMessagePermission to be granted, otherwise it shows a toast and
        // returns false. On success it sets the H264 payload and the camera to the requested state
        // and builds params from the call. It sets video on those params and sends them with
        // call.update.
        if (AppSettings.getMessagePermission(context).isGranted()) {
            Core core = LinphoneManager.getCoreIfAvailable();
            if (core != null) {
                PayloadType videoPayloadType = core.getPayloadType("H264", -1, -1);
                if (videoPayloadType != null) {
                    videoPayloadType.enable(enableVideo);
                }
            }
            call.setCameraEnabled(enableVideo);
            CallParams params = this.core.createCallParams(call);
            if (params != null) {
                params.setVideoEnabled(enableVideo);
            }
            call.update(params);
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.no_video_call_permission),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private boolean enableVideo(Call call, boolean isVideoVisible) {
        // Same permission gate and payload and camera changes as enableVideoWithParams, but it
        // writes the video flag into getCurrentParams() and sends no update.
        if (AppSettings.getMessagePermission(context).isGranted()) {
            Core core = LinphoneManager.getCoreIfAvailable();
            if (core != null) {
                PayloadType videoPayloadType = core.getPayloadType("H264", -1, -1);
                if (videoPayloadType != null) {
                    videoPayloadType.enable(isVideoVisible);
                }
            }
            call.setCameraEnabled(isVideoVisible);
            call.getCurrentParams().setVideoEnabled(isVideoVisible);
            return true;
        } else {
            Toast.makeText(context, context.getString(R.string.no_video_call_permission),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public final void enableVideoForCall(Call call, boolean useVideo) {
        // The video-call check uses the field call while the work is done on the argument.
        // videoEnabled needs useVideo and the permission, and it is flipped back to false if
        // enableVideoWithParams refuses.
        if (CallActions.isVideoCall(this.call)) {
            videoEnabled = useVideo
                    && PermissionUtils.hasPermission(context, 4) ? true
                    : false;
            if (videoEnabled) {
                if (call.getRemoteParams() != null && !call.getRemoteParams()
                        .isLowBandwidthEnabled()) {
                    boolean shouldEnable = enableVideoWithParams(call, videoEnabled);
                    if (shouldEnable) {
                        videoVisible = videoEnabled;
                        enableVideoAndShow();
                        view.refreshVideoState();
                    } else {
                        videoEnabled = !videoEnabled;
                    }
                }
            }
        }
    }

    public final void enableVideoAndShow() {
        // Storing true here makes later camera-off presses of handleVideoToggle show
        // video_declined, and stops onVideoInfoReceived from prompting for this username.
        callManager.putHoldState(call.getRemoteAddress().getUsername(), true);
        view.setVideoEnabledView(true);
        updateVideoView(true);
    }

    /**
     * Refresh the controls of the view.
     */
    public final void updateVideoOverlay() {
        if (view.isAttached()) {
            view.refreshControls();
        }
    }

    public final void updateVideoView(boolean isVisible) {
        // Showing resets the video view and lets callManager.getFlag decide whether the surface
        // appears; the listener hears onVideoShown either way. Hiding restarts the 3 second
        // auto-hide timer but sends no listener event.
        if (!view.isAttached()) return;
        if (isVisible && PermissionUtils.hasPermission(context, 4)) {
            boolean isCameraViewEnabled = callManager.getFlag(call.getRemoteAddress().getUsername());
            view.resetVideoView();
            view.setVideoEnabledView(isCameraViewEnabled);
            if (isCameraViewEnabled) {
                view.showVideoSurface();
            } else {
                view.hideVideoSurface();
            }
            if (listener != null) listener.onVideoShown();
        } else {
            view.setVideoEnabledView(false);
            view.hideVideoSurface();
            if (hideControlsTask != null) uiHandler.removeCallbacks(hideControlsTask);
            uiHandler.postDelayed(hideControlsTask, 3000L);
        }
    }

    /**
     * Update the mute state on the view.
     */
    public void updateMuteState() {
        if (!view.isAttached()) return;
        // && binds tighter than ||, so controls are enabled when there is a call, or when the
        // core's conference exists and isIn() is true.
        view.setControlsEnabled(call != null
                || core.getConference() != null && core.getConference().isIn());
        if (call.getMicrophoneMuted()) {
            view.showMuted();
        } else {
            view.showUnmuted();
        }
    }

    /**
     * Show or hide the encryption icon depending on the call.
     */
    public void updateVideoOverlayState() {
        // Unlike most view updates here this does not check isAttached.
        if (call == null) return;
        boolean encrypted = CallActions.isCallEncrypted(call);
        if (encrypted) {
            view.showEncryptedIcon();
        } else {
            view.hideEncryptedIcon();
        }
    }

    /**
     * Load the avatar on the view.
     *
     * @param avatarImageView The imageView that will hold the avatar.
     */
    @Override
    public void loadContactImage(ImageView avatarImageView) {
        // The photo lookup answers through a callback. A found URI is loaded with unknown_small as
        // fallback. Otherwise a contact found by username with a non-empty photoUrl goes to
        // loadAvatar with incoming_call_icon and no fade; with neither, the image is left
        // unchanged.
        CallActions.lookupContactPhoto(context, call.getRemoteAddress(),
                context.getContentResolver(), uri -> {
                    ContactInfo contactInfo = new ContactInfo(context);
                    ContactInfo contact = contactInfo.lookupByAddress(call.getRemoteAddress().getUsername());
                    if (uri != null) {
                        CallActions.loadContactPhoto(context, avatarImageView,
                                Uri.parse(uri.toString()), R.drawable.unknown_small);
                    } else {
                        if (contact != null) {
                            if (contact.photoUrl != null && !contact.photoUrl.isEmpty()) {
                                loadAvatar(context, avatarImageView, contact.photoUrl, R.drawable.incoming_call_icon, false);
                            }
                        }
                    }
                });
    }

    /**
     * Subclasses supply the image loading that loadContactImage uses for contact photo URLs.
     */
    public abstract void loadAvatar(Context context, ImageView avatarImageView,
                                    String remoteProfile, int defaultAvatar, boolean fade);

    @Override
    public void onListenerReady() {
        // Unlike the other listener calls this one has no null check, so a listener must be set.
        listener.onReady();
    }

    @Override
    public void onVideoPermissionResult(boolean granted) {
        // While the view is attached this amounts to displayVideo2(videoEnabled); while detached
        // only videoEnabled changes.
        videoEnabled = granted && PermissionUtils.hasPermission(context, 4) ? true
                : false;
        if (videoEnabled && view.isAttached()) {
            displayVideo2(true);
        } else if (!videoEnabled && view.isAttached()) {
            displayVideo2(false);
        }
    }

    public void syncVideoWithCall(boolean isActive) {
        // Takes videoEnabled from the call's camera state. Passing isActive as show means an
        // active call with the camera off gets its params updated with the camera disabled.
        videoEnabled = CallActions.isCameraOn(call);
        switchVideo2(videoEnabled, isActive);
    }

    /**
     * Switch the camera used in the call.
     */
    public void switchCamera() {
        // Picks the first device that is neither the current one nor the static-picture device.
        // When no such device exists the device stays the same, but updateCallParams still runs.
        String currentDevice = core.getVideoDevice();
        String[] videoDevices = core.getVideoDevicesList();
        for (String camera : videoDevices) {
            if (!camera.equals(currentDevice) && !camera.equals("StaticImage: Static picture")) {
                Logger.warn("[Context] New camera device will be " + camera);
                core.setVideoDevice(camera);
                break;
            }
        }
        CallManager.getInstance().updateCallParams();
    }

    /**
     * Pass a touch on the video to the scale and gesture detectors.
     *
     * @param event The touch event.
     */
    @Override
    public void onVideoTouch(MotionEvent event) {
        // The scale detector is null-checked but the gesture detector is not, so this relies on
        // start() having built it.
        if (touchDetector != null) {
            touchDetector.onTouchEvent(event);
        }
        gestureDetector.onTouchEvent(event);
    }

    /**
     * Zoom the remote video, keeping the zoom within the bounds of the video view.
     */
    @Override
    public boolean onScale(ScaleDetector detector) {
        // The upper bound is the larger of width over three quarters of height and height over
        // three quarters of width; the lower bound is 0.1. For a 1080 by 1920 view, 1080/1440 is
        // 0.75 and 1920/810 is about 2.37, so zoom is held between 0.1 and 2.37 around the last
        // pan focus.
        zoomScale *= detector.getScaleFactor();
        float widthRatio = (float) view.getVideoWidth() / (view.getVideoHeight() * 3 / 4);
        float heightRatio = (float) view.getVideoHeight() / (view.getVideoWidth() * 3 / 4);
        zoomScale = Math.max(0.1f, Math.min(zoomScale, Math.max(widthRatio, heightRatio)));
        call.zoom(zoomScale, focusX, focusY);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent motionEvent,
                           MotionEvent motionEvent1,
                           float v,
                           float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent,
                            MotionEvent motionEvent1,
                            float v,
                            float v1) {
        // Pans only on a zoomed-in video call. Each scroll event moves the focus by 0.01 per axis
        // in the direction of the scroll distance's sign, whatever its size, then clamps to 0..1;
        // focusX 0.995 plus 0.01 gives 1.005, which is clamped to 1.
        if (CallActions.isVideoCall(call) && zoomScale > 1.0f) {
            double accuracy = 0.01;
            if (v > 0 && focusX < 1) {
                focusX += accuracy;
            } else if (v < 0 && focusX > 0) {
                focusX -= accuracy;
            }
            if (v1 < 0 && focusY < 1) {
                focusY += accuracy;
            } else if (v1 > 0 && focusY > 0) {
                focusY -= accuracy;
            }

            if (focusX > 1) {
                focusX = 1;
            }
            if (focusX < 0) {
                focusX = 0;
            }
            if (focusY > 1) {
                focusY = 1;
            }
            if (focusY < 0) {
                focusY = 0;
            }

            call.zoom(zoomScale, focusX, focusY);
            return true;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onDragMove(DragEvent event, RelativeLayout layout, View childView) {
        // Location and drop events centre the child on the drag point, clamped inside the
        // container. With a 1000 wide container and a 200 wide child, x 50 gives margin 0, x 500
        // gives 400 and x 950 gives 800; the vertical axis works the same way. Every event returns
        // true.
        int action = event.getAction();
        if (action == DragEvent.ACTION_DRAG_LOCATION || action == DragEvent.ACTION_DROP) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                    childView.getLayoutParams();
            // The new params keep only the child's width and height, dropping any rules it had.
            RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(lp.width,
                    lp.height);
            int x_cord = (int) event.getX();
            int y_cord = (int) event.getY();
            int containerWidth = layout.getWidth();
            int containerHeight = layout.getHeight();
            int halfChildWidth = flp.width / 2;
            int halfChildHeight = flp.height / 2;
            int childAlignY = RelativeLayout.TRUE;
            int childAlignX = RelativeLayout.TRUE;
            int childLeftMargin = 0;
            int childTopMargin = 0;
            if (x_cord >= halfChildWidth && x_cord <= containerWidth - halfChildWidth) {
                childLeftMargin = x_cord - halfChildWidth;
            } else if (x_cord < halfChildWidth) {
                childLeftMargin = 0;
            } else {
                childLeftMargin = containerWidth - flp.width;
            }
            if (y_cord >= halfChildHeight && y_cord <= containerHeight - halfChildHeight) {
                childTopMargin = y_cord - halfChildHeight;
            } else if (y_cord < halfChildHeight) {
                childTopMargin = 0;
            } else {
                childTopMargin = containerHeight - flp.height;
            }
            flp.leftMargin = childLeftMargin;
            flp.topMargin = childTopMargin;
            // The margins are measured from the parent's top-left corner.
            flp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, childAlignX);
            flp.addRule(RelativeLayout.ALIGN_PARENT_TOP, childAlignY);
            childView.setLayoutParams(flp);
        }
        return true;
    }

    /**
     * Listener for the call view.
     */
    public interface CallViewListener {

        /**
         * Notify when controls are visible.
         */
        void onControlsShown();

        /**
         * Notify when controls are hidden.
         */
        void onControlsHidden();

        /**
         * Notify the call id.
         *
         * @param callId The new call id.
         */
        void onCallIdReported(String callId);

        /**
         * Notify when the call is set up.
         *  @param call The call that needs initializing.
         * @param isCallVideo
         */
        void onVideoStartup(Call call, boolean isCallVideo);

        /**
         * Notify when the video is shown.
         */
        void onVideoShown();

        /**
         * Notify when the call is finished.
         */
        void onHangUp();

        /**
         * Notify the user that the video is hidden.
         */
        void onVideoHidden();

        /**
         * Set the call quality icon.
         *
         * @param icon Resource id of the drawable representing the call quality.
         */
        void setQualityIcon(int icon);

        /**
         * Notify that the call's state has changed.
         *
         * @param call The call in question.
         */
        void onCallStateChanged(Call call);

        /**
         * Notify that the listener is ready.
         */
        void onReady();
    }

    /**
     * Load the URI from the web page
     */
    public void loadInProgressPage() {
        // The URI comes from a SIP header stored per remote username. With a web view allowed and
        // a non-empty header, the page loads and the controls are locked, then hidden 600 ms later
        // by a Handler kept in no field. Otherwise both flags are cleared and the web view is
        // hidden.
        String uriHeaderInProgress =
                SipHeaderStore.getInstance().getHeader(
                        call.getRemoteAddress().getUsername(),
                        "X-NC-URI-InProgress");
        if (useWebView && uriHeaderInProgress != null && !uriHeaderInProgress.isEmpty()) {
            uriInProgress = true;
            controlsLocked = true;
            view.loadWebPage(uriHeaderInProgress, new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);
                }

                @Override
                public void onReceivedError(WebView webView,
                                            int errorCode,
                                            String description,
                                            String failingUrl) {
                    // Load errors show the description in a toast and set webError; the page is
                    // not retried.
                    Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
                    webError = true;
                }

                @Override
                public void onReceivedSslError(WebView view,
                                               final SslErrorHandler handler,
                                               SslError error) {
                    // Certificate errors cancel the load instead of proceeding, and a toast tells
                    // the user.
                    handler.cancel();
                    Toast.makeText(context, R.string.ssl_certificate_error, Toast.LENGTH_SHORT).show();
                }
            });

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideControls();
                }
            }, 600L);
        } else {
            uriInProgress = false;
            controlsLocked = false;
            view.hideWebView();
        }
    }

    public void setOnHold(boolean onHold) {
        // controlsLocked doubles as the hold flag. Holding freezes the controls and marks them
        // hidden without removing them, because hideControls skips hideControlsView while locked.
        // Releasing unfreezes them and shows them with a fresh auto-hide timer.
        controlsLocked = onHold;
        if (onHold) {
            view.freezeControls();
            hideControls();
        } else {
            view.unfreezeControls();
            showControls();
        }
    }

    @Override
    public void toggleOnHold() {
        // loadInProgressPage also sets controlsLocked, so toggling while a web page is shown takes
        // the unlock path.
        setOnHold(!controlsLocked);
    }

    /**
     * Update the recording state based on whether it is or not active.
     */
    @Override
    public void updateRecordState() {
        if (!view.isAttached()) return;
        // The indicator follows isCallRecorded rather than isRecordingActive, so it looks the same
        // for active and paused recording.
        if (CallRecorder.controls.isCallRecorded(call)) {
            view.showRecording();
        } else {
            view.hideRecording();
        }
    }

    public void setVideoAllowed(boolean allowed) {
        this.videoAllowed = allowed;
    }

    @Override
    public void parkCall() {
        Logger.info("try parking Call");

        try {
            // The context must be a FrsipApplication: any other context is caught as a
            // ClassCastException and nothing is parked. Once the call is parked, the call view
            // closes.
            CallParkingManager.getInstance((FrsipApplication) context)
                    .park(call, new CallParkingManager.ParkingCallback() {
                        @Override
                        public void onParked() {
                            view.closeCallView();
                        }
                    });
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Refresh the controls when a call is transferring.
     */
    public final void refreshCallView() {
        // Shows transfer-ready only when CallManager has a peer entry for this call id and both
        // this call and transferCall are active; otherwise the view is left as it is.
        if (callManager.hasPeer(call.getCallLog().getCallId())) {
            boolean isCallActive = CallManager.isCallActive(call);
            boolean isTransferCallActive = CallManager.isCallActive(transferCall);
            if (isCallActive && isTransferCallActive) {
                if (view.isAttached()) view.showTransferReady();
            }
        }
    }

    /**
     * Initialize the controls when a call is ready to be transferred.
     */
    public void updateTransferState() {
        // The overlay is refreshed even without a call. With a peer entry, transferCall is looked
        // up by the stored address, and the transfer text is worded by whether the peer is
        // incoming, using transferCall's display name.
        updateVideoOverlay();
        if (call == null) return;
        if (callManager.hasPeer(call.getCallLog().getCallId())) {
            String address = callManager.getPeerAddress(call.getCallLog().getCallId());
            transferCall = CallActions.findCallById(core, address);
            if (callManager.isIncomingPeer(call.getCallLog().getCallId())) {
                if (view.isAttached()) view.showTransferText(context.getString(
                        R.string.transfer_this_to_call,
                        CallManager.getRemoteDisplayName(
                                (FrsipApplication) view.getActivity().getApplication(), transferCall)));
            } else {
                if (view.isAttached()) view.showTransferText(context.getString(
                        R.string.transfer_this_call_to,
                        CallManager.getRemoteDisplayName(
                                (FrsipApplication) view.getActivity().getApplication(), transferCall)));
            }
            refreshCallView();
        }
    }

    public boolean isUriInProgress() {
        return uriInProgress;
    }

    /**
     * Send the desired doc control to the other party.
     *
     *  @param control The control to send.
     * @param call
     */
    public final void sendDocControl(final Call call, final String control) {
        // Sets the busy flag for the duration of the send. off and video_declined turn the camera
        // off, on and video_accepted turn it on, and any other string leaves it alone. The busy
        // flag is cleared before returning, so endCall on the same thread never sees it set by
        // this method.
        CallManager.getInstance().setBusy(true);
        switch (control) {
            case "off":
                call.setCameraEnabled(false);
                break;
            case "on":
                call.setCameraEnabled(true);
                break;
            case "video_declined":
                call.setCameraEnabled(false);
                break;
            case "video_accepted":
                call.setCameraEnabled(true);
                break;
        }
        // The control is wrapped as XML, so on becomes
        // <docControl><docUrl>on</docUrl></docControl>, and sent as an application/docControl SIP
        // INFO on the call.
        final String docControl = "<docControl><docUrl>" + control + "</docUrl></docControl>";

        InfoMessage infoMessage = core.createInfoMessage();
        Content content = Factory.instance().createContent();
        content.setType("application");
        content.setSubtype("docControl");
        content.setUtf8Text(docControl);
        infoMessage.setContent(content);

        Logger.debug("DAUDIO, sendSipInfoWithoutHandler(), sendingSipInfo: %s", docControl);

        call.sendInfoMessage(infoMessage);
        CallManager.getInstance().setBusy(false);
    }

    /**
     * Send the desired doc control to the other party after a delay.
     *
     * @param call The call to act on.
     * @param control The control to send.
     */
    public final void sendDocControlMessage(final Call call, final String control) {
        // The camera changes at once, but the INFO is built and sent 1.5 seconds later on
        // infoHandler. busy stays true in between, so endCall during that window takes the delayed
        // hang-up path.
        CallManager.getInstance().setBusy(true);
        switch (control) {
            case "off":
                call.setCameraEnabled(false);
                break;
            case "on":
                call.setCameraEnabled(true);
                break;
            case "video_declined":
                call.setCameraEnabled(false);
                break;
            case "video_accepted":
                call.setCameraEnabled(true);
                break;
        }
        infoHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String docControl =
                        "<docControl><docUrl>" + control + "</docUrl></docControl>";

                InfoMessage infoMessage = core.createInfoMessage();
                Content content = Factory.instance().createContent();
                content.setType("application");
                content.setSubtype("docControl");
                content.setUtf8Text(docControl);
                infoMessage.setContent(content);

                Logger.debug("DAUDIO, sendSipInfo(), sendingSipInfo: %s", docControl);

                call.sendInfoMessage(infoMessage);
                CallManager.getInstance().setBusy(false);
            }
        }, 1500L);
    }

    /**
     * Callback for the answer to a video permission request.
     */
    public interface PermissionCallback {
        /**
         * In onVideoInfoReceived, onGranted and cancel both clear pendingCall and record the
         * username as selected, while onDenied only clears permissionPrompted.
         */
        void onGranted();
        void onDenied();
        void cancel();
    }
}

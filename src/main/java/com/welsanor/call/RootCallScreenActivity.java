package com.welsanor.call;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.welsanor.call.transfer.TransferCallActivity;
import com.welsanor.frsiplibrary.applications.FrsipApplication;

import org.linphone.RootMainActivity;
import org.linphone.core.Call;

import unnamed.AppSettings;
import unnamed.AudioRouter;
import unnamed.AvatarLoader;
import unnamed.CallScreenView;
import unnamed.DialpadView;
import unnamed.Logger;
import unnamed.TransferTabListener;

/**
 * The call screen's views: the ringing panel (caller, answer, answer with video, decline) and the
 * call panel (remote party, state and duration, mute, speaker, hold, keypad, video, transfer,
 * more calls, hang up). Each panel is driven by its presenter: unnamed.CallPresenter for a
 * ringing call, AvatarCallView for the others.
 */
public abstract class RootCallScreenActivity extends FrsipCallScreenActivity implements CallView, CallScreenView,
        CallPresenter.CallViewListener, unnamed.CallPresenter.CallListener {

    public static final int REQUEST_TRANSFER = 7;
    /**
     * TransferCallActivity's answer when the user chose a consultative transfer.
     */
    public static final int RESULT_CONSULTATIVE_TRANSFER = 5;

    public CallPresenter callPresenter;
    public unnamed.CallPresenter incomingPresenter;

    public View incomingPanel, holdLayout, answerButtons;
    public ImageView callerAvatar;
    public TextView callerName, callLabel;
    public WebView ringingPage;
    public View answerButton, answerVideoButton, declineButton;

    public RelativeLayout ongoingPanel;
    public ImageView avatar, qualityIcon, encryptedIcon, recordingIcon;
    public TextView nameText, stateText, remoteVideoStatus, transferText;
    public Chronometer durationView;
    public WebView inProgressPage;
    public android.view.TextureView remoteVideo, preview;
    public View transferNowButton, controls;
    public DialpadView keypad;
    public ImageView muteButton, speakerButton, holdButton, keypadButton, videoButton, switchCameraButton,
            recordButton, transferButton, parkButton, moreCallsButton, hangUpButton;

    @Override
    public abstract Class<? extends RootMainActivity> getMainActivityClass();

    /**
     * A layout shown above the call (the app's branding), or 0 for none.
     */
    public abstract int getHeaderLayoutRes();

    /**
     * The colour resource of the status bar.
     */
    public abstract int getStatusBarColor();

    @Override
    public int getLayoutResId() {
        return R.layout.activity_call_screen;
    }

    @Override
    public void setupViews() {
        AppSettings.setStatusBarColor(this, getStatusBarColor());
        setContentView(getLayoutResId());
        if (getHeaderLayoutRes() != 0) {
            LayoutInflater.from(this).inflate(getHeaderLayoutRes(), (ViewGroup) findViewById(R.id.flCallHeader), true);
        }

        incomingPanel = findViewById(R.id.llIncoming);
        callerAvatar = findViewById(R.id.ivCallerAvatar);
        callerName = findViewById(R.id.tvCallerName);
        callLabel = findViewById(R.id.tvCallLabel);
        ringingPage = findViewById(R.id.wvRinging);
        holdLayout = findViewById(R.id.llHoldLayout);
        answerButtons = findViewById(R.id.llAnswerButtons);
        answerButton = findViewById(R.id.btnAnswer);
        answerVideoButton = findViewById(R.id.btnAnswerVideo);
        declineButton = findViewById(R.id.btnDecline);

        ongoingPanel = findViewById(R.id.rlOngoing);
        avatar = findViewById(R.id.ivAvatar);
        nameText = findViewById(R.id.tvName);
        stateText = findViewById(R.id.tvCallState);
        durationView = findViewById(R.id.cDuration);
        qualityIcon = findViewById(R.id.ivQuality);
        encryptedIcon = findViewById(R.id.ivEncrypted);
        recordingIcon = findViewById(R.id.ivRecording);
        remoteVideoStatus = findViewById(R.id.tvRemoteVideoStatus);
        transferText = findViewById(R.id.tvTransferText);
        transferNowButton = findViewById(R.id.btnTransferNow);
        inProgressPage = findViewById(R.id.wvInProgress);
        remoteVideo = findViewById(R.id.tvvRemoteVideo);
        preview = findViewById(R.id.tvvPreview);
        keypad = findViewById(R.id.dpKeypad);
        controls = findViewById(R.id.llControls);
        muteButton = findViewById(R.id.btnMute);
        speakerButton = findViewById(R.id.btnSpeaker);
        holdButton = findViewById(R.id.btnHold);
        keypadButton = findViewById(R.id.btnKeypad);
        videoButton = findViewById(R.id.btnVideo);
        switchCameraButton = findViewById(R.id.btnSwitchCamera);
        recordButton = findViewById(R.id.btnRecord);
        transferButton = findViewById(R.id.btnTransfer);
        parkButton = findViewById(R.id.btnPark);
        moreCallsButton = findViewById(R.id.btnMoreCalls);
        hangUpButton = findViewById(R.id.btnHangUp);

        answerButton.setOnClickListener(v -> {
            if (incomingPresenter != null) incomingPresenter.answerCall(false);
        });
        answerVideoButton.setOnClickListener(v -> {
            if (incomingPresenter != null) incomingPresenter.answerCall(true);
        });
        declineButton.setOnClickListener(v -> {
            if (incomingPresenter != null) incomingPresenter.rejectCall();
        });
        holdLayout.setOnClickListener(v -> {
            if (incomingPresenter != null) incomingPresenter.toggleHold();
        });

        muteButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.toggleMute();
        });
        speakerButton.setOnClickListener(v -> toggleSpeaker());
        holdButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.toggleCallState();
        });
        keypadButton.setOnClickListener(v -> toggleKeypad());
        videoButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.handleVideoToggle();
        });
        switchCameraButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.switchCamera();
        });
        recordButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.toggleRecording();
        });
        transferButton.setOnClickListener(v -> openTransfer());
        parkButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.parkCall();
        });
        moreCallsButton.setOnClickListener(v -> startActivity(new Intent(this, getMoreCallsActivityClass())));
        hangUpButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.endCall();
        });
        transferNowButton.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.transferCall();
        });
        nameText.setOnLongClickListener(v -> {
            if (callPresenter != null) callPresenter.reportCallId();
            return true;
        });
        ongoingPanel.setOnClickListener(v -> {
            if (callPresenter != null) callPresenter.toggleControls();
        });
        remoteVideo.setOnTouchListener((v, event) -> {
            if (callPresenter != null) callPresenter.onVideoTouch(event);
            return true;
        });
        preview.setOnTouchListener((v, event) -> callPresenter != null && callPresenter.startDrag(event, v));
        ongoingPanel.setOnDragListener((v, event) -> callPresenter != null && callPresenter.onDragMove(event, ongoingPanel, preview));
        keypad.setOnDigitListener(digit -> {
            if (call != null) {
                call.sendDtmf(digit);
                core.playDtmf(digit, 150);
            }
        });
    }

    // ---- showing calls ----

    @Override
    public void showIncomingCall(Call call) {
        ongoingPanel.setVisibility(View.GONE);
        incomingPanel.setVisibility(View.VISIBLE);
        answerVideoButton.setVisibility(call.getRemoteParams() != null && call.getRemoteParams().isVideoEnabled()
                ? View.VISIBLE : View.GONE);
        incomingPresenter = new unnamed.CallPresenter(this, this, core, call, true, this) {
            @Override
            public void showCallerIcon(Context context, ImageView imageView, String callerName, int placeHolder, boolean forHDContact) {
                AvatarLoader.load(context, imageView, callerName, placeHolder, forHDContact);
            }
        };
        incomingPresenter.showRemoteName(CallManager.getRemoteDisplayName((FrsipApplication) getApplication(), call));
        incomingPresenter.loadCallerPhoto(callerAvatar);
        incomingPresenter.start();
    }

    @Override
    public void showOngoingCall(Call call, boolean video) {
        incomingPresenter = null;
        incomingPanel.setVisibility(View.GONE);
        ongoingPanel.setVisibility(View.VISIBLE);
        keypad.setVisibility(View.GONE);
        transferText.setVisibility(View.GONE);
        transferNowButton.setVisibility(View.GONE);
        parkButton.setVisibility(AppSettings.isCallParkingEnabled(this) ? View.VISIBLE : View.GONE);
        // The presenter's context is the application: parking finds its manager through it.
        callPresenter = new AvatarCallView(getApplication(), this, core, call, video, true, getCallService(), this);
        callPresenter.setDisplayName(CallManager.getRemoteDisplayName((FrsipApplication) getApplication(), call));
        callPresenter.loadContactImage(avatar);
        LinphoneManager.addAccountListener(callPresenter);
        callPresenter.start();
        updateCallView();
    }

    @Override
    public void onShownCallChanged(Call call, Call.State state) {
        if (callPresenter != null) {
            callPresenter.updateHoldView();
            callPresenter.updateMuteState();
            callPresenter.updateTransferState();
        }
        updateCallView();
    }

    @Override
    public void releaseCall() {
        if (callPresenter != null) {
            LinphoneManager.removeAccountListener(callPresenter);
            callPresenter.destroy();
            callPresenter = null;
        }
        incomingPresenter = null;
    }

    @Override
    public void onCallServiceConnected() {
        super.onCallServiceConnected();
        if (callPresenter != null) {
            callPresenter.callService = getCallService();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCallView();
    }

    public final void toggleSpeaker() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isSpeakerphoneOn()) {
            AudioRouter.Companion.routeAudioToBluetoothOrEarpiece(call, true);
        } else {
            AudioRouter.Companion.routeAudioToSpeaker(call, true);
        }
        speakerButton.setSelected(audioManager.isSpeakerphoneOn());
    }

    public final void toggleKeypad() {
        boolean show = keypad.getVisibility() != View.VISIBLE;
        keypad.setVisibility(show ? View.VISIBLE : View.GONE);
        keypadButton.setSelected(show);
        if (!show && callPresenter != null) {
            callPresenter.showControls();
        }
    }

    /**
     * Opens the transfer screen for the shown call; a consultative transfer comes back here.
     */
    public final void openTransfer() {
        if (call == null) {
            return;
        }
        Intent intent = new Intent(this, TransferCallActivity.class);
        intent.putExtra("com.welsanor.call.transfer.TransferActivity.CALL_ID", call.getCallLog().getCallId());
        startActivityForResult(intent, REQUEST_TRANSFER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TRANSFER && resultCode == RESULT_CONSULTATIVE_TRANSFER && data != null) {
            consult(data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_FROM_CALL_ID"),
                    data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NAME"),
                    data.getStringExtra("com.welsanor.call.transfer.TransferActivity.CONSULTATE_TO_NUMBER"));
        }
    }

    /**
     * The target of a consultative transfer is called; the screen turns to that call.
     */
    public final void consult(String fromCallId, String name, String number) {
        Call consultation = startConsultation(core, fromCallId, name, number);
        if (consultation == null) {
            showErrorMessage(R.string.call_failed);
        } else {
            showCall(consultation);
        }
    }

    // ---- CallView ----

    @Override
    public void attachPresenter(CallPresenter presenter) {
        callPresenter = presenter;
    }

    @Override
    public boolean isAttached() {
        return !isFinishing() && !isDestroyed() && ongoingPanel.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isInteractionLocked() {
        return keypad.getVisibility() == View.VISIBLE;
    }

    @Override
    public android.app.Activity getActivity() {
        return this;
    }

    @Override
    public void setNameText(String name) {
        nameText.setText(name);
    }

    @Override
    public void clearNameText() {
        nameText.setText("");
    }

    @Override
    public void updateCallView() {
        if (call == null || showingIncoming) {
            return;
        }
        if (CallManager.isCallActive(call) && !CallManager.isCallOnHold(core, call)) {
            showCallRunning();
        } else {
            durationView.stop();
            durationView.setVisibility(View.GONE);
            stateText.setVisibility(View.VISIBLE);
            stateText.setText(com.welsanor.call.service.FrsipCallService.getStateText(call));
        }
        updateCallButtons();
    }

    @Override
    public void setPauseState(boolean running) {
        holdButton.setSelected(!running);
    }

    @Override
    public void showCallRunning() {
        if (call == null) {
            return;
        }
        holdButton.setSelected(false);
        stateText.setVisibility(View.GONE);
        durationView.setVisibility(View.VISIBLE);
        durationView.setBase(SystemClock.elapsedRealtime() - call.getDuration() * 1000L);
        durationView.start();
    }

    @Override
    public void updateCallButtons() {
        if (call == null) {
            return;
        }
        boolean active = CallManager.isCallActive(call);
        holdButton.setSelected(CallManager.isCallOnHold(core, call));
        holdButton.setEnabled(active);
        transferButton.setEnabled(active && !CallManager.getInstance().hasPeer(call.getCallLog().getCallId()));
        parkButton.setEnabled(active);
        moreCallsButton.setVisibility(core.getCallsNb() > 1 ? View.VISIBLE : View.GONE);
        speakerButton.setSelected(((AudioManager) getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        muteButton.setEnabled(enabled);
        holdButton.setEnabled(enabled);
        keypadButton.setEnabled(enabled);
    }

    @Override
    public void showControlsOverlay() {
        controls.setVisibility(View.VISIBLE);
    }

    /**
     * The controls make way only for video; over a voice call they stay.
     */
    @Override
    public void hideControlsView() {
        if (remoteVideo.getVisibility() == View.VISIBLE) {
            controls.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshControls() {
        updateCallButtons();
        switchCameraButton.setVisibility(remoteVideo.getVisibility());
    }

    @Override
    public void freezeControls() {
        setControlsFrozen(true);
    }

    @Override
    public void unfreezeControls() {
        setControlsFrozen(false);
    }

    private void setControlsFrozen(boolean frozen) {
        for (View button : new View[]{muteButton, speakerButton, holdButton, keypadButton, videoButton,
                recordButton, transferButton, parkButton, moreCallsButton}) {
            button.setEnabled(!frozen);
        }
    }

    @Override
    public void showMuted() {
        muteButton.setSelected(true);
    }

    @Override
    public void showUnmuted() {
        muteButton.setSelected(false);
    }

    @Override
    public void showRecording() {
        recordingIcon.setVisibility(View.VISIBLE);
        recordButton.setSelected(true);
    }

    @Override
    public void hideRecording() {
        recordingIcon.setVisibility(View.GONE);
        recordButton.setSelected(false);
    }

    @Override
    public void showEncryptedIcon() {
        encryptedIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideEncryptedIcon() {
        encryptedIcon.setVisibility(View.GONE);
    }

    @Override
    public void showErrorMessage(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showTransferText(String text) {
        transferText.setText(text);
        transferText.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTransferReady() {
        transferNowButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeCallView() {
        refreshCall();
    }

    @Override
    public void loadWebPage(String url, WebViewClient client) {
        inProgressPage.setVisibility(View.VISIBLE);
        inProgressPage.setWebViewClient(client);
        inProgressPage.loadUrl(url);
    }

    @Override
    public void hideWebView() {
        inProgressPage.setVisibility(View.GONE);
    }

    @Override
    public void showVideoSurface() {
        remoteVideo.setVisibility(View.VISIBLE);
        preview.setVisibility(View.VISIBLE);
        switchCameraButton.setVisibility(View.VISIBLE);
        avatar.setVisibility(View.GONE);
    }

    @Override
    public void hideVideoSurface() {
        remoteVideo.setVisibility(View.GONE);
        preview.setVisibility(View.GONE);
        switchCameraButton.setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        controls.setVisibility(View.VISIBLE);
    }

    @Override
    public void resetVideoView() {
        if (callPresenter != null) {
            callPresenter.setVideoWindow(remoteVideo);
            callPresenter.setPreviewWindow(preview);
        }
    }

    @Override
    public void clearRemoteVideo() {
        if (callPresenter != null) {
            callPresenter.setVideoWindow(null);
            callPresenter.clearPreviewWindow();
        }
    }

    @Override
    public void setVideoEnabledView(boolean enabled) {
        videoButton.setSelected(enabled);
    }

    @Override
    public void refreshVideoState() {
        if (callPresenter != null) {
            videoButton.setSelected(callPresenter.isVideoEnabled2());
        }
    }

    @Override
    public void setVideoSize(int width, int height) {
        ViewGroup.LayoutParams params = preview.getLayoutParams();
        params.width = width;
        params.height = height;
        preview.setLayoutParams(params);
    }

    @Override
    public int getVideoWidth() {
        return remoteVideo.getWidth();
    }

    @Override
    public int getVideoHeight() {
        return remoteVideo.getHeight();
    }

    @Override
    public void showRemoteVideoStatus(String state) {
        int text;
        if ("video_accepted".equals(state)) {
            text = R.string.remote_video_accepted;
        } else if ("video_declined".equals(state)) {
            text = R.string.remote_video_declined;
        } else {
            remoteVideoStatus.setVisibility(View.GONE);
            return;
        }
        remoteVideoStatus.setText(text);
        remoteVideoStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void askVideoPermission(Context context, final CallPresenter.PermissionCallback callback) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.remote_video_request)
                .setCancelable(false)
                .setPositiveButton(R.string.turn_camera_on, (dialog, which) -> {
                    TransferTabListener permissions = getCallFragment();
                    if (permissions == null) {
                        callback.onDenied();
                        return;
                    }
                    // The camera permission (4) is asked for first if need be.
                    permissions.requestPermission(4, new TransferTabListener.TransferTabCallback() {
                        @Override
                        public void onPermissionGranted() {
                            callback.onGranted();
                        }

                        @Override
                        public void onPermissionDenied() {
                            callback.onDenied();
                        }
                    });
                })
                .setNegativeButton(R.string.keep_camera_off, (dialog, which) -> callback.cancel())
                .show();
    }

    // ---- CallPresenter.CallViewListener ----

    @Override
    public void onControlsShown() {
    }

    @Override
    public void onControlsHidden() {
    }

    @Override
    public void onCallIdReported(String callId) {
        Toast.makeText(this, getString(R.string.call_id, callId), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onVideoStartup(Call call, boolean isCallVideo) {
        refreshVideoState();
    }

    @Override
    public void onVideoShown() {
        refreshControls();
    }

    @Override
    public void onVideoHidden() {
        refreshControls();
    }

    @Override
    public void onHangUp() {
        Logger.info("Hang-up asked on the call screen");
    }

    @Override
    public void setQualityIcon(int icon) {
        qualityIcon.setImageResource(icon);
    }

    @Override
    public void onCallStateChanged(Call call) {
        updateCallView();
    }

    @Override
    public void onReady() {
    }

    // ---- CallScreenView ----

    @Override
    public void setPresenter(unnamed.CallPresenter presenter) {
        incomingPresenter = presenter;
    }

    @Override
    public void setRemoteName(String name) {
        callerName.setText(name);
    }

    @Override
    public void clearRemoteName() {
        callerName.setText("");
    }

    @Override
    public void showCallLabel(String label) {
        callLabel.setText(label);
        callLabel.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCallLabel() {
        callLabel.setVisibility(View.GONE);
    }

    @Override
    public void showWebPage(String url, WebViewClient client) {
        ringingPage.setVisibility(View.VISIBLE);
        ringingPage.setWebViewClient(client);
        ringingPage.loadUrl(url);
    }

    @Override
    public void hideWebPage() {
        ringingPage.setVisibility(View.GONE);
    }

    @Override
    public void showHoldLayout() {
        holdLayout.setVisibility(View.VISIBLE);
        answerButtons.setVisibility(View.GONE);
    }

    @Override
    public void hideHoldLayout() {
        holdLayout.setVisibility(View.GONE);
        answerButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public void showDeclineReasons() {
        final String[] reasons = getResources().getStringArray(R.array.decline_reasons);
        new AlertDialog.Builder(this)
                .setTitle(R.string.decline_reason_title)
                .setItems(reasons, (dialog, which) -> {
                    if (incomingPresenter != null) incomingPresenter.acceptWithHeader(reasons[which]);
                })
                .show();
    }

    @Override
    public void showConnected() {
        if (call != null) {
            showCall(call);
        }
    }

    // ---- unnamed.CallPresenter.CallListener ----

    @Override
    public void onAnswerRequested(Call call, boolean video) {
        videoEnabled = video;
    }

    @Override
    public void onCallFinished() {
        refreshCall();
    }

    @Override
    public void onCallStarted(Call call) {
        Logger.info("Ringing call from %s shown", call.getRemoteAddress().getUsername());
    }

    @Override
    public void onCallReady() {
        if (call != null && !CallManager.isCallIncoming(call)) {
            showCall(call);
        }
    }

    @Override
    public void onHoldEntered() {
        answerVideoButton.setEnabled(false);
    }

    @Override
    public void onHoldExited() {
        answerVideoButton.setEnabled(true);
    }
}

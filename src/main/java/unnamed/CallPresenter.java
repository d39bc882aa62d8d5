/*
 * Drives the call screen for one Linphone call. start() copies the call's custom SIP headers into
 * SipHeaderStore, sets the call label, may show a ringing web page and notifies the CallListener.
 * The answer, accept, reject and hold methods then change state and report back through the same
 * listener. The view gets this presenter in the constructor and is driven only through
 * CallScreenView calls. Flags such as onHold, mediaReady and actionAllowed are shared with Handler
 * runnables, which run on the looper of the thread that posted them. Subclasses supply
 * showCallerIcon for device-book contacts that have no photo.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.welsanor.call.CallActions;
import com.welsanor.call.CallManager;
import com.welsanor.call.LinphoneManager;
import com.welsanor.call.R;

import org.linphone.core.Call;
import org.linphone.core.CallParams;
import org.linphone.core.Core;

/**
 * Links the call screen view with the Linphone {@link org.linphone.core.Core} and the current {@link Call}.
 */
public abstract class CallPresenter implements CallScreenPresenter {
    public final CallScreenView view;
    public Core core;
    public Context context;
    public Call call;
    public CallListener listener;

    /**
     * Only incoming calls can show the custom ringing page or ask for decline reasons.
     */
    public boolean incoming = false;
    public boolean errorOccurred = false;
    public boolean onHold = false;
    /**
     * True while the page from the stored X-NC-URI-Ringing value is shown; read through
     * isCustomRinging.
     */
    public boolean customRinging = false;
    /**
     * Set by acceptCall; if it is already true when start() runs, start() calls notifyConnected
     * itself.
     */
    public boolean mediaReady = false;
    /**
     * Debounce flag for answerCall: a tap clears it and a posted runnable sets it again 500 ms
     * later, so a second tap inside that window is ignored.
     */
    public boolean actionAllowed = true;

    /**
     * Instantiates the presenter for the call screen
     *
     * @param context  {@link Context}
     * @param view     {@link CallScreenView}
     * @param core     {@link Core}
     * @param call     {@link Call}
     * @param incoming {@code true} for an <strong>incoming</strong> call, {@code false} otherwise
     * @param listener {@link CallListener}
     */
    public CallPresenter(Context context, CallScreenView view, Core core, Call call, boolean incoming, CallListener listener) {
        this.context = context;

        this.view = view;
        // The view gets its back-reference before core, call and listener are assigned below.
        this.view.setPresenter(this);

        this.core = core;
        this.call = call;
        this.incoming = incoming;
        this.listener = listener;
    }

    /**
     * Shows the caller-supplied ringing page only for incoming calls whose stored X-NC-URI-Ringing
     * value is non-empty, keyed by the remote username; it depends on storeCallHeaders having run
     * first, which start() ensures. onHold is set directly without showHoldLayout, so a following
     * toggleHold turns hold off and hides the hold layout. Otherwise both flags are cleared and
     * the web page is hidden.
     */
    private void loadRingingPage() {
        String ringingURI = SipHeaderStore.getInstance().getHeader(call.getRemoteAddress().getUsername(), "X-NC-URI-Ringing");
        if (incoming && ringingURI != null && !ringingURI.isEmpty()) {
            customRinging = true;
            onHold = true;
            view.showWebPage(ringingURI, new WebViewClient() {

                @Override
                public void onPageFinished(WebView webView, String s) {
                    super.onPageFinished(webView, s);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(context, description, Toast.LENGTH_SHORT).show();
                    // A load error shows the description as a toast and sets errorOccurred.
                    errorOccurred = true;
                }

                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.ssl_certificate_error);

                    builder.setPositiveButton(R.string.continue_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel_add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });

                    final AlertDialog result = builder.create();
                    result.show();
                }

            });
            // Posted rather than called, so the listener gets onHoldEntered after the current task
            // ends, which is after the onCallStarted call that start() makes right after
            // loadRingingPage.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHoldEntered();
                    }
                }
            });

        } else {
            customRinging = false;
            onHold = false;
            view.hideWebPage();
        }
    }

    /**
     * Asks LinphoneManager to suppress the end-call tone for this call's id before terminating it.
     * onCallFinished is reported even when there is no call.
     */
    private void endCall() {
        if (call != null) {
            LinphoneManager.getInstance().suppressEndCallTone(call.getCallLog().getCallId());
            call.terminate();
        }

        if (listener != null) {
            listener.onCallFinished();
        }
    }

    /**
     * Copies selected custom headers from the remote params into SipHeaderStore, keyed by the
     * remote username: URI and alert headers through putHeader, caller details through
     * putCallerInfo. A null params object stores nothing. Of these, X-Caller-User-Agent is read
     * back by rejectCall and X-NC-URI-Ringing by loadRingingPage.
     */
    public final void storeCallHeaders(String remoteNumber, CallParams remoteParams) {
        if (remoteParams == null) {
            return;
        }
        //Required to determine if the call app is FrSIP - Acute
        SipHeaderStore.getInstance().putHeader(remoteNumber, "X-Caller-User-Agent", remoteParams.getCustomHeader("X-Caller-User-Agent"));

        SipHeaderStore.getInstance().putHeader(remoteNumber, "X-NC-URI-InProgress", remoteParams.getCustomHeader("X-NC-URI-InProgress"));
        SipHeaderStore.getInstance().putHeader(remoteNumber, "X-NC-URI-Ringing", remoteParams.getCustomHeader("X-NC-URI-Ringing"));
        SipHeaderStore.getInstance().putHeader(remoteNumber, "X-NC-URI-Bye", remoteParams.getCustomHeader("X-NC-URI-Bye"));
        SipHeaderStore.getInstance().putHeader(remoteNumber, "X-NC-Alert-Info", remoteParams.getCustomHeader("X-NC-Alert-Info"));

        //Caller information
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-CallType", remoteParams.getCustomHeader("X-NC-Info-CallType"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Location", remoteParams.getCustomHeader("X-NC-Info-Location"));

        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Name", remoteParams.getCustomHeader("X-NC-Info-Name"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Sex", remoteParams.getCustomHeader("X-NC-Info-Sex"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Age", remoteParams.getCustomHeader("X-NC-Info-Age"));

        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Department", remoteParams.getCustomHeader("X-NC-Info-Department"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Nurse1", remoteParams.getCustomHeader("X-NC-Info-Nurse1"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Nurse2", remoteParams.getCustomHeader("X-NC-Info-Nurse2"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Doctor1", remoteParams.getCustomHeader("X-NC-Info-Doctor1"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Doctor2", remoteParams.getCustomHeader("X-NC-Info-Doctor2"));

        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Team", remoteParams.getCustomHeader("X-NC-Info-Team"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-AIDCategory", remoteParams.getCustomHeader("X-NC-Info-AIDCategory"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-NursingLevel", remoteParams.getCustomHeader("X-NC-Info-NursingLevel"));

        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Others1", remoteParams.getCustomHeader("X-NC-Info-Others1"));
        SipHeaderStore.getInstance().putCallerInfo(remoteNumber, "X-NC-Info-Others2", remoteParams.getCustomHeader("X-NC-Info-Others2"));
    }

    @Override
    public void toggleHold() {
        setOnHold(!onHold);
    }

    /**
     * For an incoming call whose stored X-Caller-User-Agent equals the one value tested below, the
     * view is asked for decline reasons instead of hanging up. Every other case, including a null
     * call, ends the call at once. callType is computed null-safely first, so call is never
     * dereferenced when it is null.
     */
    public void rejectCall() {

        String callType = call == null ? null : SipHeaderStore.getInstance().getHeader(call.getRemoteAddress().getUsername(), "X-Caller-User-Agent");
        if (incoming && call != null && callType != null && callType.equals("frSIP-Acute")) {

            Logger.debug("showDeclineReasons : %s : %s", callType, call.getRemoteAddress().getUsername());

            view.showDeclineReasons();

        } else {
            endCall();
        }

    }

    @Override
    public void acceptWithHeader(String headerValue) {
        // If createCallParams yields null, no headers are added and acceptWithParams receives
        // null; otherwise the same value goes under two header names.
        CallParams params = core.createCallParams(call);
        if (params != null) {
            params.addCustomHeader("X-TestHeader", headerValue);
            params.addCustomHeader("X-frSIP-Acute-Reject", headerValue);
        }
        call.acceptWithParams(params);
        // The call is accepted with those headers and then terminated at once through endCall,
        // which also reports onCallFinished.
        endCall();

    }

    @Override
    public void acceptCall() {
        // Does nothing when no LinphoneManager instance exists. Otherwise it stops the ringtone
        // and marks media ready, so a start() that runs later also reports connected.
        LinphoneManager mgr = LinphoneManager.getInstance();
        if (mgr != null) {
            mgr.stopRingingSound();

            mediaReady = true;

            notifyConnected();
        }
    }

    /**
     * Shared by acceptCall and start(): the view is updated first, then onCallReady is sent.
     */
    public final void notifyConnected() {
        view.showConnected();

        if (listener != null) {
            listener.onCallReady();
        }
    }

    @Override
    public void start() {
        // Without a call, onCallFinished is sent after 500 ms and the rest of start() is skipped.
        if (call == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCallFinished();
                    }
                }
            }, 500);
            return;
        }

        // Skipped while a GSM call is active, so that call's audio mode is left alone; otherwise
        // the mode is set to normal and then to ringtone.
        if (!CallManager.isGsmCallInProgress(context)) { //Reset audio settings
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }

        updateEmergencyState();
        // Headers must be stored before loadRingingPage, which reads the ringing URI back from
        // SipHeaderStore.
        storeCallHeaders(call.getRemoteAddress().getUsername(), call.getRemoteParams());

        loadRingingPage();
        if (listener != null) {
            listener.onCallStarted(call);
        }

        // Covers the case where acceptCall ran before start().
        if (mediaReady) {
            notifyConnected();
        }
    }

    /**
     * The answer request reaches the listener only when CallManager.startCallAfterGsmCheck invokes
     * onDone. Example: taps at 0 ms and 300 ms answer once, while a tap at 600 ms passes the flag
     * check again.
     */
    public void answerCall(final boolean isVideo) {
        if (actionAllowed) {
            actionAllowed = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionAllowed = true;
                }
            }, 500);
            CallManager.startCallAfterGsmCheck(context, call, new CallManager.GsmCallback() {
                @Override
                public void onDone() {
                    if (listener != null) {
                        listener.onAnswerRequested(call, isVideo);
                    }
                }
            });
        }
    }

    /**
     * Records the state and mirrors it in the view and the listener; the call itself is not
     * touched. Passing the current value repeats the view and listener calls.
     */
    public void setOnHold(boolean onHold) {
        this.onHold = onHold;

        if (onHold) {
            view.showHoldLayout();

            if (listener != null) {
                listener.onHoldEntered();
            }
        } else {
            view.hideHoldLayout();

            if (listener != null) {
                listener.onHoldExited();
            }
        }
    }

    public void showRemoteName(String name) {
        // A null name clears the shown remote name instead of setting text.
        if (name != null) {
            view.setRemoteName(name);
        } else {
            view.clearRemoteName();
        }
    }

    /**
     * Chooses the label from LinphoneManager's ringtone code: 2 shows R.string.emergency_call, 3
     * shows R.string.bionomical_call, and any other code or a missing manager hides it.
     */
    public final void updateEmergencyState() {
        LinphoneManager mgr = LinphoneManager.getInstance();

        if (mgr != null) {
            if (mgr.getRingtoneCode() == 2) {
                view.showCallLabel("" + context.getString(R.string.emergency_call));
            } else if (mgr.getRingtoneCode() == 3) {
                view.showCallLabel("" + context.getString(R.string.bionomical_call));
            } else {
                view.hideCallLabel();
            }

        } else {
            view.hideCallLabel();
        }
    }

    public boolean isCustomRinging() {
        return customRinging;
    }

    @Override
    public void loadCallerPhoto(final ImageView imageHolder) {
        CallActions.lookupContactPhoto(context,
                call.getRemoteAddress(),
                context.getContentResolver(),
                new CallActions.PhotoResult() {
                    @Override
                    public void onCompleted(Uri uri) {
                        //Check if the contact is in Device Book
                        ContactInfo contactInfo = new ContactInfo(context).findByNumber(call.getRemoteAddress().getUsername());

                        if (uri != null) {
                            CallActions.loadContactPhoto(context, imageHolder, Uri.parse(uri.toString()), R.drawable.unknown_small);
                        } else if (contactInfo != null) {
                            String contactName = contactInfo.name;
                            if (contactName != null && !contactName.isEmpty()) {
                                showCallerIcon(context, imageHolder, contactInfo.name, R.drawable.incoming_call_icon, false);
                            }
                        }
                    }
                });
    }

    /**
     * Implemented by subclasses; loadCallerPhoto is the only caller shown here.
     */
    public abstract void showCallerIcon(Context context, ImageView imageView, String callerName, int placeHolder, boolean forHDContact);

    /**
     * Sent by this presenter: onCallStarted from start(), a posted onHoldEntered when the ringing
     * page is shown, onCallReady on connect, onAnswerRequested after the GSM check, and
     * onCallFinished from endCall or from start() when there is no call.
     */
    public interface CallListener {
        void onAnswerRequested(Call call, boolean video);

        void onCallFinished(); //Call has ended

        void onCallStarted(Call call);

        void onCallReady();

        void onHoldEntered();

        void onHoldExited();
    }
}

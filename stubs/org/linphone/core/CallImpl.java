// Stand-in for the org.linphone.core SDK: one call and its state machine (our own code, no media, no network).
package org.linphone.core;

import android.os.SystemClock;

import java.util.UUID;

/**
 * A call whose state changes are queued on the main looper: each queued step sets the state and
 * then tells the core listeners, so {@link #getState()} matches the state being reported. Actions
 * check the last queued state, so several actions may be made before the looper runs.
 */
final class CallImpl implements Call {
    private final CoreImpl core;
    private final Dir dir;
    private final Address remoteAddress;
    private final CallLogImpl log;
    private final CallParamsImpl remoteParams = new CallParamsImpl(false);
    private final CallStatsImpl audioStats = new CallStatsImpl();
    private volatile CallParamsImpl currentParams;
    private volatile State state;
    private State scheduledState;
    private boolean answered;
    private volatile boolean microphoneMuted;
    private volatile boolean cameraEnabled = true;
    private volatile long connectedAt = -1;
    private volatile long endedAt = -1;
    volatile ConferenceImpl conference;
    private final StringBuilder dtmfsSent = new StringBuilder();
    private volatile String referredTo;

    CallImpl(CoreImpl core, Dir dir, Address remoteAddress, Address localAddress, CallParamsImpl params) {
        this.core = core;
        this.dir = dir;
        this.remoteAddress = remoteAddress;
        this.currentParams = params;
        this.state = dir == Dir.Incoming ? State.IncomingReceived : State.OutgoingInit;
        this.scheduledState = state;
        Address from = dir == Dir.Incoming ? remoteAddress : localAddress;
        Address to = dir == Dir.Incoming ? localAddress : remoteAddress;
        this.log = new CallLogImpl(this, UUID.randomUUID().toString(), from, to, System.currentTimeMillis());
    }

    /** Queues a state change; the core lock is held by the caller. */
    void moveTo(State newState, String message) {
        scheduledState = newState;
        core.post(() -> apply(newState, message));
    }

    private void apply(State newState, String message) {
        long now = SystemClock.elapsedRealtime();
        if (newState == State.Connected && connectedAt < 0) {
            connectedAt = now;
        }
        if ((newState == State.End || newState == State.Error) && connectedAt >= 0 && endedAt < 0) {
            endedAt = now;
        }
        state = newState;
        boolean lastCall = newState == State.Released && core.removeCall(this);
        core.deliver(listener -> listener.onCallStateChanged(core, this, newState, message));
        if (newState == State.Released) {
            core.deliver(listener -> listener.onCallLogUpdated(core, log));
            if (lastCall) {
                core.deliver(listener -> listener.onLastCallEnded(core));
            }
        }
    }

    boolean isEnding() {
        return scheduledState == State.End || scheduledState == State.Error || scheduledState == State.Released;
    }

    private boolean isRinging() {
        return scheduledState == State.IncomingReceived || scheduledState == State.IncomingEarlyMedia
                || scheduledState == State.OutgoingInit || scheduledState == State.OutgoingProgress
                || scheduledState == State.OutgoingRinging || scheduledState == State.OutgoingEarlyMedia;
    }

    private void end(Status status, State endState, String message) {
        log.setStatus(status);
        moveTo(endState, message);
        moveTo(State.Released, "Call released");
    }

    private void connect(CallParamsImpl params) {
        answered = true;
        currentParams = params;
        moveTo(State.Connected, "Connected");
        moveTo(State.StreamsRunning, "Streams running");
    }

    // ---- actions of the remote side, reached through StubSipPeer ----

    int answeredByPeer() {
        synchronized (core) {
            if (dir != Dir.Outgoing || answered || !isRinging()) {
                return -1;
            }
            remoteParams.setVideoEnabled(currentParams.isVideoEnabled());
            connect(currentParams);
            return 0;
        }
    }

    int declinedByPeer() {
        synchronized (core) {
            if (answered || isEnding()) {
                return -1;
            }
            if (dir == Dir.Outgoing) {
                end(Status.Declined, State.Error, "Call declined");
            } else {
                end(Status.Missed, State.End, "Call cancelled by caller");
            }
            return 0;
        }
    }

    int hungUpByPeer() {
        synchronized (core) {
            if (isEnding()) {
                return -1;
            }
            Status status = answered ? Status.Success : dir == Dir.Incoming ? Status.Missed : Status.Declined;
            end(status, State.End, "Call ended by remote");
            return 0;
        }
    }

    // ---- actions of the app ----

    @Override
    public int acceptWithParams(CallParams params) {
        synchronized (core) {
            if (dir != Dir.Incoming || answered || !isRinging()) {
                return -1;
            }
            core.pauseOtherCalls(this);
            connect(params != null ? ((CallParamsImpl) params).copy() : currentParams);
            return 0;
        }
    }

    @Override
    public int decline(Reason reason) {
        synchronized (core) {
            if (dir != Dir.Incoming || answered || isEnding()) {
                return -1;
            }
            end(Status.Declined, State.End, "Call declined");
            return 0;
        }
    }

    @Override
    public int terminate() {
        synchronized (core) {
            if (isEnding()) {
                return -1;
            }
            Status status = answered ? Status.Success : dir == Dir.Incoming ? Status.Declined : Status.Aborted;
            end(status, State.End, "Call terminated");
            return 0;
        }
    }

    @Override
    public int pause() {
        synchronized (core) {
            if (scheduledState != State.StreamsRunning) {
                return -1;
            }
            moveTo(State.Pausing, "Pausing call");
            moveTo(State.Paused, "Call paused");
            return 0;
        }
    }

    @Override
    public int resume() {
        synchronized (core) {
            if (scheduledState != State.Paused) {
                return -1;
            }
            core.pauseOtherCalls(this);
            moveTo(State.Resuming, "Resuming call");
            moveTo(State.StreamsRunning, "Streams running");
            return 0;
        }
    }

    @Override
    public int transfer(String referTo) {
        synchronized (core) {
            Address target = core.interpretUrl(referTo);
            if (!answered || isEnding() || target == null) {
                return -1;
            }
            referredTo = target.asStringUriOnly();
            transferred();
            return 0;
        }
    }

    @Override
    public int transferToAnother(Call dest) {
        synchronized (core) {
            if (!(dest instanceof CallImpl) || dest == this) {
                return -1;
            }
            CallImpl other = (CallImpl) dest;
            if (!answered || isEnding() || !other.answered || other.isEnding()) {
                return -1;
            }
            referredTo = other.remoteAddress.asStringUriOnly();
            transferred();
            other.end(Status.Success, State.End, "Call transferred");
            return 0;
        }
    }

    /**
     * The far end is taken to accept the refer at once; in the SDK the transfer state follows the
     * far end's replies and can end in Error.
     */
    private void transferred() {
        core.tell(listener -> listener.onTransferStateChanged(core, this, State.OutgoingProgress));
        core.tell(listener -> listener.onTransferStateChanged(core, this, State.Connected));
        end(Status.Success, State.End, "Call transferred");
    }

    @Override
    public int update(CallParams params) {
        synchronized (core) {
            if (params == null || isEnding()) {
                return -1;
            }
            // The SDK sends a re-INVITE and reports Updating, then StreamsRunning; here only the
            // params change, with no state reported.
            currentParams = ((CallParamsImpl) params).copy();
            return 0;
        }
    }

    @Override
    public int sendInfoMessage(InfoMessage message) {
        synchronized (core) {
            // Nothing is sent; 0 only means a message was given and the call is not ending.
            return message == null || isEnding() ? -1 : 0;
        }
    }

    // ---- values ----

    @Override
    public int sendDtmf(char dtmf) {
        synchronized (core) {
            if (!answered || isEnding() || "0123456789*#ABCD".indexOf(dtmf) < 0) {
                return -1;
            }
            // The tone is only recorded for dtmfsReceived, where the SDK sends it over the call.
            dtmfsSent.append(dtmf);
            return 0;
        }
    }

    /** Where the far end was referred by a transfer, as a SIP URI; null when not transferred. */
    String referredTo() {
        return referredTo;
    }

    /** The touch tones the far end received, in order. */
    String dtmfsReceived() {
        synchronized (core) {
            return dtmfsSent.toString();
        }
    }

    @Override
    public CallStats getAudioStats() {
        return audioStats;
    }

    @Override
    public CallLog getCallLog() {
        return log;
    }

    @Override
    public Conference getConference() {
        return conference;
    }

    @Override
    public CallParams getCurrentParams() {
        return currentParams;
    }

    /** 0 without running streams, else 5 lowered by the measured loss (none, as no media flows). */
    @Override
    public float getCurrentQuality() {
        if (state != State.StreamsRunning) {
            return 0f;
        }
        return 5f * (1f - audioStats.getReceiverLossRate() / 100f);
    }

    @Override
    public Dir getDir() {
        return dir;
    }

    @Override
    public int getDuration() {
        if (connectedAt < 0) {
            return 0;
        }
        long end = endedAt >= 0 ? endedAt : SystemClock.elapsedRealtime();
        return (int) ((end - connectedAt) / 1000);
    }

    private boolean recording;

    @Override
    public void startRecording() {
        // Only a flag is set; the SDK records the call into the file named by setRecordFile in its
        // params.
        recording = true;
    }

    @Override
    public void stopRecording() {
        recording = false;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean getMicrophoneMuted() {
        return microphoneMuted;
    }

    @Override
    public void setMicrophoneMuted(boolean muted) {
        microphoneMuted = muted;
    }

    @Override
    public Address getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public CallParams getRemoteParams() {
        return remoteParams;
    }

    /** No call ever replaces another in this stand-in. */
    @Override
    public Call getReplacedCall() {
        return null;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setCameraEnabled(boolean enabled) {
        // Only stored here; the SDK starts or stops sending camera video to the far end.
        cameraEnabled = enabled;
    }

    /** There is no video rendering, so zooming has nothing to act on. */
    @Override
    public void zoom(float zoomFactor, float cx, float cy) {
    }

    @Override
    public String toString() {
        return "Call[" + dir + " " + remoteAddress.asStringUriOnly() + " " + state + "]";
    }
}

// Stand-in for the org.linphone.core.Call SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Call {
    CallStats getAudioStats();

    int decline(Reason reason);

    void setMicrophoneMuted(boolean muted);

    int acceptWithParams(CallParams params);

    CallLog getCallLog();

    Conference getConference();

    CallParams getCurrentParams();

    float getCurrentQuality();

    Dir getDir();

    /** Seconds since the call was connected, 0 before. */
    int getDuration();

    boolean getMicrophoneMuted();

    void startRecording();

    void stopRecording();

    boolean isRecording();

    Address getRemoteAddress();

    CallParams getRemoteParams();

    Call getReplacedCall();

    State getState();

    int pause();

    int resume();

    int sendInfoMessage(InfoMessage message);

    /** Sends a touch tone to the far end (0-9, *, #, A-D). */
    int sendDtmf(char dtmf);

    void setCameraEnabled(boolean enabled);

    int terminate();

    int transfer(String referTo);

    int transferToAnother(Call dest);

    int update(CallParams params);

    void zoom(float zoomFactor, float cx, float cy);

    /**
     * The SDK has more states, among them Updating, Referred and EarlyUpdating.
     */
    enum State {
        Idle,
        IncomingReceived,
        IncomingEarlyMedia,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        OutgoingEarlyMedia,
        Connected,
        StreamsRunning,
        Pausing,
        Paused,
        PausedByRemote,
        Resuming,
        UpdatedByRemote,
        Error,
        End,
        Released
    }

    enum Dir {
        Incoming,
        Outgoing
    }

    /**
     * The SDK also has EarlyAborted, AcceptedElsewhere and DeclinedElsewhere.
     */
    enum Status {
        Success,
        Aborted,
        Missed,
        Declined
    }
}

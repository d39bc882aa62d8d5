// Stand-in for the org.linphone.core.CoreListenerStub SDK type (our own code, no media, no network).
package org.linphone.core;

/** Listener with empty callbacks; override the ones of interest. */
public class CoreListenerStub implements CoreListener {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {
    }

    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {
    }

    public void onAudioDevicesListUpdated(Core core) {
    }

    public void onAuthenticationRequested(Core core, AuthInfo authInfo, AuthMethod method) {
    }

    public void onCallCreated(Core core, Call call) {
    }

    public void onCallEncryptionChanged(Core core, Call call, boolean on, String authenticationToken) {
    }

    public void onCallIdUpdated(Core core, String previousCallId, String currentCallId) {
    }

    public void onCallLogUpdated(Core core, CallLog callLog) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onConferenceStateChanged(Core core, Conference conference, Conference.State state) {
    }

    public void onConfiguringStatus(Core core, ConfiguringState status, String message) {
    }

    public void onDtmfReceived(Core core, Call call, int dtmf) {
    }

    public void onEcCalibrationAudioInit(Core core) {
    }

    public void onEcCalibrationResult(Core core, EcCalibratorStatus status, int delayMs) {
    }

    public void onFirstCallStarted(Core core) {
    }

    public void onGlobalStateChanged(Core core, GlobalState state, String message) {
    }

    public void onInfoReceived(Core core, Call call, InfoMessage message) {
    }

    public void onLastCallEnded(Core core) {
    }

    public void onNetworkReachable(Core core, boolean reachable) {
    }

    public void onNotifyPresenceReceived(Core core, Friend friend) {
    }

    public void onNotifyReceived(Core core, Event event, String eventName, Content content) {
    }

    public void onPublishStateChanged(Core core, Event event, PublishState state) {
    }

    public void onReferReceived(Core core, String referTo) {
    }

    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
    }

    public void onSubscriptionStateChanged(Core core, Event event, SubscriptionState state) {
    }

    public void onTransferStateChanged(Core core, Call transferred, Call.State state) {
    }

    public void onVersionUpdateCheckResultReceived(Core core, VersionUpdateCheckResult result, String version,
            String url) {
    }
}

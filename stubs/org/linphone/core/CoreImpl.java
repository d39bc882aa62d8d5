// Stand-in for the org.linphone.core SDK: the in-memory Core (our own code, no media, no network).
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps accounts, calls, call logs and settings in memory. Listener callbacks are posted to the
 * main looper in the order the events happen; they reach listeners that extend
 * {@link CoreListenerStub}. Calls are placed and answered without any network: the remote side of
 * a call is played by {@link StubSipPeer}.
 */
final class CoreImpl implements Core {
    /** One listener callback. */
    interface Notice {
        void tell(CoreListenerStub listener);
    }

    private static final String STATIC_PICTURE = "StaticImage: Static picture";
    private static final String FRONT_CAMERA = "Camera: front";
    private static final String BACK_CAMERA = "Camera: back";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Config config;
    private final Object context;
    private final List<CoreListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AuthInfo> authInfos = new CopyOnWriteArrayList<>();
    private final List<ProxyConfigImpl> proxyConfigs = new CopyOnWriteArrayList<>();
    private final List<CallImpl> calls = new CopyOnWriteArrayList<>();
    /** Newest first. */
    private final List<CallLog> callLogs = new CopyOnWriteArrayList<>();
    /**
     * The codec list is fixed in this stub, whereas the SDK lists the codecs that its build and
     * plugins provide.
     */
    private final PayloadTypeImpl[] audioPayloadTypes = {
            new PayloadTypeImpl("opus", 48000, 2, 96),
            new PayloadTypeImpl("G722", 8000, 1, 9),
            new PayloadTypeImpl("PCMU", 8000, 1, 0),
            new PayloadTypeImpl("PCMA", 8000, 1, 8),
    };
    private final PayloadTypeImpl[] videoPayloadTypes = {
            new PayloadTypeImpl("H264", 90000, 0, 102),
            new PayloadTypeImpl("VP8", 90000, 0, 103),
    };
    /**
     * Only an earpiece and a speaker exist in this stub, and both device getters return them,
     * whereas the SDK lists the devices the platform reports, such as headsets or Bluetooth.
     */
    private final AudioDevice[] audioDevices = {
            new AudioDeviceImpl("Earpiece", AudioDevice.Type.Earpiece),
            new AudioDeviceImpl("Speaker", AudioDevice.Type.Speaker),
    };
    private final TunnelImpl tunnel = new TunnelImpl();
    private volatile ProxyConfigImpl defaultProxyConfig;
    private volatile int missedCallsCount;
    private volatile AudioDevice outputAudioDevice = audioDevices[0];
    private volatile AudioDevice defaultOutputAudioDevice = audioDevices[0];
    private final String[] videoDevices = {FRONT_CAMERA, BACK_CAMERA, STATIC_PICTURE};
    private volatile String videoDevice = FRONT_CAMERA;
    private volatile TransportsImpl transports = new TransportsImpl();
    private volatile VideoActivationPolicyImpl videoActivationPolicy = new VideoActivationPolicyImpl();
    private volatile ConferenceImpl conference;
    private volatile String primaryContact;
    private volatile GlobalState globalState = GlobalState.Off;
    private volatile int maxCalls = Integer.MAX_VALUE;
    private volatile boolean echoCancellationEnabled = true;
    private volatile boolean echoLimiterEnabled;
    private volatile boolean networkReachable = true;
    private volatile int audioPortMin;
    private volatile int audioPortMax;
    private volatile int videoPortMin;
    private volatile int videoPortMax;
    private volatile boolean autoIterateEnabled;
    private volatile int deviceRotation;
    private volatile int incTimeout;
    private volatile boolean ipv6Enabled;
    private volatile MediaEncryption mediaEncryption = MediaEncryption.None;
    private volatile float micGainDb;
    private volatile Object nativePreviewWindowId;
    private volatile Object nativeVideoWindowId;
    private volatile boolean nativeRingingEnabled;
    private volatile int nortpTimeout;
    private volatile String playFile;
    private volatile String ring;
    private volatile boolean ringDuringIncomingEarlyMedia;
    private volatile String ringback;
    private volatile String rootCa;
    private volatile String stunServer;
    private volatile String userAgent;
    private volatile boolean videoCaptureEnabled = true;
    private volatile boolean videoDisplayEnabled = true;
    private volatile boolean videoPreviewEnabled;
    private volatile String zrtpSecretsFile;
    private volatile boolean verifyServerCertificates = true;
    private volatile boolean verifyServerCn = true;

    CoreImpl(Config config, Object context) {
        this.config = config;
        this.context = context;
    }

    // ---- listener delivery ----

    void post(Runnable step) {
        mainHandler.post(step);
    }

    /** Tells every listener now; runs on the main looper. */
    void deliver(Notice notice) {
        for (CoreListener listener : listeners) {
            if (listener instanceof CoreListenerStub) {
                notice.tell((CoreListenerStub) listener);
            }
        }
    }

    /** Tells every listener later, on the main looper. */
    void tell(Notice notice) {
        post(() -> deliver(notice));
    }

    @Override
    public void addListener(CoreListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(CoreListener listener) {
        listeners.remove(listener);
    }

    // ---- life cycle ----

    @Override
    public synchronized int start() {
        // The core goes straight to On in this stub, whereas the SDK reports Startup before On.
        globalState = GlobalState.On;
        tell(listener -> listener.onGlobalStateChanged(this, GlobalState.On, "Started"));
        return 0;
    }

    /** Ends every call, unregisters every account, then reports the core Off. */
    @Override
    public synchronized void stop() {
        for (CallImpl call : calls) {
            call.terminate();
        }
        for (ProxyConfigImpl proxyConfig : proxyConfigs) {
            unregister(proxyConfig);
        }
        // Only Off is reported in this stub, whereas the SDK reports Shutdown before Off.
        globalState = GlobalState.Off;
        tell(listener -> listener.onGlobalStateChanged(this, GlobalState.Off, "Stopped"));
    }

    // ---- accounts and registration ----

    @Override
    public void addAuthInfo(AuthInfo info) {
        if (info != null) {
            authInfos.add(info);
        }
    }

    @Override
    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    @Override
    public ProxyConfig createProxyConfig() {
        return new ProxyConfigImpl();
    }

    @Override
    public synchronized int addProxyConfig(ProxyConfig config) {
        ProxyConfigImpl proxyConfig = (ProxyConfigImpl) config;
        if (proxyConfig == null || proxyConfigs.contains(proxyConfig)) {
            return -1;
        }
        proxyConfig.core = this;
        proxyConfigs.add(proxyConfig);
        updateRegistration(proxyConfig);
        return 0;
    }

    @Override
    public synchronized void clearProxyConfig() {
        for (ProxyConfigImpl proxyConfig : proxyConfigs) {
            unregister(proxyConfig);
            proxyConfig.core = null;
        }
        proxyConfigs.clear();
        defaultProxyConfig = null;
    }

    @Override
    public ProxyConfig[] getProxyConfigList() {
        return proxyConfigs.toArray(new ProxyConfig[0]);
    }

    @Override
    public ProxyConfig getDefaultProxyConfig() {
        return defaultProxyConfig;
    }

    @Override
    public void setDefaultProxyConfig(ProxyConfig config) {
        defaultProxyConfig = (ProxyConfigImpl) config;
    }

    @Override
    public Account getDefaultAccount() {
        ProxyConfigImpl proxyConfig = defaultProxyConfig;
        return proxyConfig == null ? null : proxyConfig.getAccount();
    }

    @Override
    public synchronized void refreshRegisters() {
        for (ProxyConfigImpl proxyConfig : proxyConfigs) {
            if (proxyConfig.isRegisterEnabled()) {
                updateRegistration(proxyConfig);
            }
        }
    }

    /** Registers a config that has registration on, or unregisters one that has it off. */
    synchronized void updateRegistration(ProxyConfigImpl proxyConfig) {
        if (!proxyConfig.isRegisterEnabled()) {
            unregister(proxyConfig);
            return;
        }
        // No REGISTER is sent in this stub: Ok or Failed depends only on canRegister, whereas the
        // SDK waits for the registrar's answer.
        changeRegistration(proxyConfig, RegistrationState.Progress, "Registration in progress");
        if (proxyConfig.canRegister()) {
            changeRegistration(proxyConfig, RegistrationState.Ok, "Registration successful");
        } else {
            changeRegistration(proxyConfig, RegistrationState.Failed, "Missing identity or server address");
        }
    }

    private void unregister(ProxyConfigImpl proxyConfig) {
        RegistrationState scheduled = proxyConfig.scheduledState;
        if (scheduled == RegistrationState.Ok || scheduled == RegistrationState.Progress) {
            changeRegistration(proxyConfig, RegistrationState.Cleared, "Unregistration done");
        }
    }

    private void changeRegistration(ProxyConfigImpl proxyConfig, RegistrationState state, String message) {
        proxyConfig.scheduledState = state;
        post(() -> {
            proxyConfig.applyState(state);
            deliver(listener -> listener.onRegistrationStateChanged(this, proxyConfig, state, message));
            deliver(listener -> listener.onAccountRegistrationStateChanged(this, proxyConfig.getAccount(), state,
                    message));
        });
    }

    // ---- addresses ----

    /**
     * Parses a SIP URI, or places a bare user or number on the default account's domain. Returns
     * null when neither works.
     */
    @Override
    public Address interpretUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        AddressImpl address = AddressImpl.parse(url);
        if (address != null) {
            return address;
        }
        ProxyConfigImpl proxyConfig = defaultProxyConfig;
        if (proxyConfig != null) {
            return proxyConfig.normalizeSipUri(url);
        }
        return url.indexOf('@') >= 0 ? AddressImpl.parse("sip:" + url.trim()) : null;
    }

    @Override
    public void setPrimaryContact(String contact) {
        primaryContact = contact;
    }

    @Override
    public Address createPrimaryContactParsed() {
        return AddressImpl.parse(primaryContact);
    }

    /** The address calls are made from: the default account, else the primary contact. */
    private Address localAddress() {
        ProxyConfigImpl proxyConfig = defaultProxyConfig;
        if (proxyConfig != null && proxyConfig.getIdentityAddress() != null) {
            return proxyConfig.getIdentityAddress().clone();
        }
        Address primary = createPrimaryContactParsed();
        return primary != null ? primary : AddressImpl.parse("sip:anonymous@localhost");
    }

    // ---- calls ----

    @Override
    public Call inviteAddress(Address address) {
        return inviteAddressWithParams(address, null);
    }

    @Override
    public synchronized Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null) {
            return null;
        }
        pauseOtherCalls(null);
        CallParamsImpl callParams = params != null ? ((CallParamsImpl) params).copy() : defaultParams();
        CallImpl call = new CallImpl(this, Call.Dir.Outgoing, address.clone(), localAddress(), callParams);
        addCall(call);
        // All three outgoing states are reached at once with no signalling in this stub, whereas
        // in the SDK OutgoingRinging follows the remote side's ringing response.
        call.moveTo(Call.State.OutgoingInit, "Starting outgoing call");
        call.moveTo(Call.State.OutgoingProgress, "Outgoing call in progress");
        call.moveTo(Call.State.OutgoingRinging, "Remote ringing");
        return call;
    }

    /** A call coming in from fromUri; null when the URI is not a SIP address or calls are at the maximum. */
    synchronized Call receiveCall(String fromUri) {
        AddressImpl from = AddressImpl.parse(fromUri);
        if (from == null || calls.size() >= maxCalls) {
            return null;
        }
        CallImpl call = new CallImpl(this, Call.Dir.Incoming, from, localAddress(), defaultParams());
        addCall(call);
        call.moveTo(Call.State.IncomingReceived, "Incoming call");
        return call;
    }

    private void addCall(CallImpl call) {
        boolean first = calls.isEmpty();
        calls.add(call);
        tell(listener -> listener.onCallCreated(this, call));
        if (first) {
            tell(listener -> listener.onFirstCallStarted(this));
        }
    }

    /**
     * Takes a released call out of the call list and files its log. Returns true when no call is
     * left.
     */
    synchronized boolean removeCall(CallImpl call) {
        calls.remove(call);
        CallLog log = call.getCallLog();
        callLogs.add(0, log);
        if (call.getDir() == Call.Dir.Incoming && log.getStatus() == Call.Status.Missed) {
            missedCallsCount++;
        }
        return calls.isEmpty();
    }

    /** Puts on hold every call with running streams except the given one. */
    synchronized void pauseOtherCalls(CallImpl except) {
        for (CallImpl call : calls) {
            if (call != except) {
                call.pause();
            }
        }
    }

    private CallParamsImpl defaultParams() {
        CallParamsImpl params = new CallParamsImpl(videoActivationPolicy.automaticallyInitiate && videoCaptureEnabled);
        params.mediaEncryption = mediaEncryption;
        return params;
    }

    @Override
    public CallParams createCallParams(Call call) {
        if (call != null) {
            return ((CallParamsImpl) call.getCurrentParams()).copy();
        }
        return defaultParams();
    }

    @Override
    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    @Override
    public int getCallsNb() {
        return calls.size();
    }

    /** Ends every call (each goes End then Released, as when hung up one by one). */
    @Override
    public synchronized int terminateAllCalls() {
        for (CallImpl call : calls) {
            call.terminate();
        }
        return 0;
    }

    /** The first call, in creation order, that is neither on hold nor ending. */
    @Override
    public Call getCurrentCall() {
        for (CallImpl call : calls) {
            switch (call.getState()) {
                case Pausing:
                case Paused:
                case PausedByRemote:
                case Error:
                case End:
                case Released:
                    break;
                default:
                    return call;
            }
        }
        return null;
    }

    @Override
    public CallLog[] getCallLogs() {
        return callLogs.toArray(new CallLog[0]);
    }

    @Override
    public int getMissedCallsCount() {
        return missedCallsCount;
    }

    @Override
    public void resetMissedCallsCount() {
        missedCallsCount = 0;
    }

    @Override
    public InfoMessage createInfoMessage() {
        return new InfoMessageImpl();
    }

    /** Touch tones are audio only; with no audio path there is nothing to play. */
    @Override
    public void playDtmf(char dtmf, int durationMs) {
    }

    // ---- conference ----

    /** Enters the conference, creating it from the calls present if there is none yet. */
    @Override
    public synchronized int enterConference() {
        if (conference == null) {
            if (calls.isEmpty()) {
                return -1;
            }
            conference = new ConferenceImpl();
            for (CallImpl call : calls) {
                conference.members.add(call);
                call.conference = conference;
            }
        }
        conference.in = true;
        return 0;
    }

    @Override
    public synchronized int leaveConference() {
        if (conference == null) {
            return -1;
        }
        conference.in = false;
        return 0;
    }

    @Override
    public synchronized int terminateConference() {
        if (conference == null) {
            return -1;
        }
        for (CallImpl call : conference.members) {
            call.terminate();
        }
        conference.in = false;
        conference = null;
        return 0;
    }

    @Override
    public boolean isInConference() {
        ConferenceImpl current = conference;
        return current != null && current.in;
    }

    @Override
    public Conference getConference() {
        return conference;
    }

    // ---- media settings ----

    @Override
    public AudioDevice[] getAudioDevices() {
        return audioDevices.clone();
    }

    @Override
    public AudioDevice[] getExtendedAudioDevices() {
        return audioDevices.clone();
    }

    @Override
    public AudioDevice getOutputAudioDevice() {
        return outputAudioDevice;
    }

    @Override
    public void setOutputAudioDevice(AudioDevice device) {
        if (device != null && device != outputAudioDevice) {
            outputAudioDevice = device;
            tell(listener -> listener.onAudioDeviceChanged(this, device));
        }
    }

    @Override
    public AudioDevice getDefaultOutputAudioDevice() {
        return defaultOutputAudioDevice;
    }

    @Override
    public void setDefaultOutputAudioDevice(AudioDevice device) {
        if (device != null) {
            defaultOutputAudioDevice = device;
        }
    }

    @Override
    public PayloadType[] getAudioPayloadTypes() {
        return audioPayloadTypes.clone();
    }

    @Override
    public PayloadType[] getVideoPayloadTypes() {
        return videoPayloadTypes.clone();
    }

    /** A rate or channel count of -1 matches any. */
    @Override
    public PayloadType getPayloadType(String type, int rate, int channels) {
        for (PayloadTypeImpl[] list : new PayloadTypeImpl[][] {audioPayloadTypes, videoPayloadTypes}) {
            for (PayloadTypeImpl payloadType : list) {
                if (payloadType.matches(type, rate, channels)) {
                    return payloadType;
                }
            }
        }
        return null;
    }

    @Override
    public String getVideoDevice() {
        return videoDevice;
    }

    @Override
    public int setVideoDevice(String device) {
        for (String known : videoDevices) {
            if (known.equals(device)) {
                videoDevice = device;
                return 0;
            }
        }
        return -1;
    }

    @Override
    public String[] getVideoDevicesList() {
        return videoDevices.clone();
    }

    /** Cameras are not probed; the device list is fixed. */
    @Override
    public void reloadVideoDevices() {
    }

    @Override
    public boolean isEchoCancellationEnabled() {
        return echoCancellationEnabled;
    }

    @Override
    public void setEchoCancellationEnabled(boolean enabled) {
        echoCancellationEnabled = enabled;
    }

    @Override
    public void setEchoLimiterEnabled(boolean enabled) {
        echoLimiterEnabled = enabled;
    }

    /** No sound is played or recorded, so the calibration finds no echo delay. */
    @Override
    public int startEchoCancellerCalibration() {
        tell(listener -> listener.onEcCalibrationResult(this, EcCalibratorStatus.Done, 0));
        return 0;
    }

    @Override
    public void setVideoActivationPolicy(VideoActivationPolicy policy) {
        if (policy != null) {
            VideoActivationPolicyImpl copy = new VideoActivationPolicyImpl();
            copy.automaticallyAccept = ((VideoActivationPolicyImpl) policy).automaticallyAccept;
            copy.automaticallyInitiate = ((VideoActivationPolicyImpl) policy).automaticallyInitiate;
            videoActivationPolicy = copy;
        }
    }

    // ---- network settings ----

    @Override
    public Transports getTransports() {
        return transports.copy();
    }

    @Override
    public int setTransports(Transports transports) {
        if (transports == null) {
            return -1;
        }
        this.transports = ((TransportsImpl) transports).copy();
        return 0;
    }

    /** The stand-in has no tunnel support; the tunnel object only holds its settings. */
    @Override
    public boolean tunnelAvailable() {
        return false;
    }

    @Override
    public Tunnel getTunnel() {
        return tunnel;
    }

    @Override
    public boolean isNetworkReachable() {
        return networkReachable;
    }

    /** The app tells the engine whether the network can be used (no network here: only kept). */
    @Override
    public void setNetworkReachable(boolean reachable) {
        networkReachable = reachable;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    // ---- plain settings ----

    @Override
    public void setAudioPortRange(int min, int max) {
        // Only kept in this stub, where nothing reads it, whereas the SDK takes its audio RTP
        // ports from this range.
        audioPortMin = min;
        audioPortMax = max;
    }

    @Override
    public void setVideoPortRange(int min, int max) {
        videoPortMin = min;
        videoPortMax = max;
    }

    @Override
    public void setAutoIterateEnabled(boolean enabled) {
        autoIterateEnabled = enabled;
    }

    @Override
    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    @Override
    public void setIncTimeout(int seconds) {
        // Only kept in this stub, where an unanswered incoming call never times out, whereas the
        // SDK ends one after this many seconds.
        incTimeout = seconds;
    }

    @Override
    public void setIpv6Enabled(boolean enabled) {
        ipv6Enabled = enabled;
    }

    /** Incoming calls beyond this many are refused (see StubSipPeer.incomingCall). */
    @Override
    public void setMaxCalls(int max) {
        maxCalls = max;
    }

    @Override
    public void setMediaEncryption(MediaEncryption encryption) {
        mediaEncryption = encryption;
    }

    @Override
    public void setMicGainDb(float gain) {
        // Only kept in this stub, where no audio is captured, whereas the SDK applies this gain to
        // the microphone signal.
        micGainDb = gain;
    }

    @Override
    public void setNativePreviewWindowId(Object windowId) {
        nativePreviewWindowId = windowId;
    }

    @Override
    public void setNativeVideoWindowId(Object windowId) {
        nativeVideoWindowId = windowId;
    }

    @Override
    public void setNativeRingingEnabled(boolean enabled) {
        nativeRingingEnabled = enabled;
    }

    @Override
    public void setNortpTimeout(int seconds) {
        // Only kept in this stub, whereas the SDK ends a call that receives no RTP for this many
        // seconds.
        nortpTimeout = seconds;
    }

    @Override
    public void setPlayFile(String file) {
        playFile = file;
    }

    @Override
    public void setRing(String file) {
        // Only kept in this stub, where no ringtone is played, unlike the SDK.
        ring = file;
    }

    @Override
    public void setRingDuringIncomingEarlyMedia(boolean enabled) {
        ringDuringIncomingEarlyMedia = enabled;
    }

    @Override
    public void setRingback(String file) {
        ringback = file;
    }

    @Override
    public void setRootCa(String path) {
        // Only kept in this stub, where no TLS connection is made, whereas the SDK checks server
        // certificates against these roots.
        rootCa = path;
    }

    @Override
    public void setStunServer(String server) {
        stunServer = server;
    }

    @Override
    public void setUserAgent(String name, String version) {
        userAgent = version == null ? name : name + "/" + version;
    }

    @Override
    public void setVideoCaptureEnabled(boolean enabled) {
        videoCaptureEnabled = enabled;
    }

    @Override
    public void setVideoDisplayEnabled(boolean enabled) {
        videoDisplayEnabled = enabled;
    }

    @Override
    public void setVideoPreviewEnabled(boolean enabled) {
        videoPreviewEnabled = enabled;
    }

    @Override
    public void setZrtpSecretsFile(String file) {
        zrtpSecretsFile = file;
    }

    @Override
    public void verifyServerCertificates(boolean enabled) {
        verifyServerCertificates = enabled;
    }

    @Override
    public void verifyServerCn(boolean enabled) {
        verifyServerCn = enabled;
    }
}

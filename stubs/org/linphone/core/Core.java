// Stand-in for the org.linphone.core.Core SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Core {
    Address interpretUrl(String url);

    Call inviteAddress(Address address);

    Call inviteAddressWithParams(Address address, CallParams params);

    void addAuthInfo(AuthInfo info);

    void addListener(CoreListener listener);

    void removeListener(CoreListener listener);

    int addProxyConfig(ProxyConfig config);

    void clearAllAuthInfo();

    void clearProxyConfig();

    CallParams createCallParams(Call call);

    InfoMessage createInfoMessage();

    Address createPrimaryContactParsed();

    ProxyConfig createProxyConfig();

    int enterConference();

    int leaveConference();

    int terminateConference();

    boolean isInConference();

    AudioDevice[] getAudioDevices();

    AudioDevice[] getExtendedAudioDevices();

    PayloadType[] getAudioPayloadTypes();

    PayloadType[] getVideoPayloadTypes();

    PayloadType getPayloadType(String type, int rate, int channels);

    CallLog[] getCallLogs();

    Call[] getCalls();

    int getCallsNb();

    int terminateAllCalls();

    Conference getConference();

    Config getConfig();

    Call getCurrentCall();

    Account getDefaultAccount();

    AudioDevice getDefaultOutputAudioDevice();

    void setDefaultOutputAudioDevice(AudioDevice device);

    AudioDevice getOutputAudioDevice();

    void setOutputAudioDevice(AudioDevice device);

    ProxyConfig getDefaultProxyConfig();

    void setDefaultProxyConfig(ProxyConfig config);

    int getMissedCallsCount();

    void resetMissedCallsCount();

    ProxyConfig[] getProxyConfigList();

    Transports getTransports();

    int setTransports(Transports transports);

    Tunnel getTunnel();

    boolean tunnelAvailable();

    String getVideoDevice();

    int setVideoDevice(String device);

    String[] getVideoDevicesList();

    void reloadVideoDevices();

    boolean isEchoCancellationEnabled();

    void setEchoCancellationEnabled(boolean enabled);

    void setEchoLimiterEnabled(boolean enabled);

    int startEchoCancellerCalibration();

    boolean isNetworkReachable();

    void playDtmf(char dtmf, int durationMs);

    void refreshRegisters();

    void setAudioPortRange(int min, int max);

    void setVideoPortRange(int min, int max);

    void setAutoIterateEnabled(boolean enabled);

    void setDeviceRotation(int rotation);

    void setIncTimeout(int seconds);

    void setIpv6Enabled(boolean enabled);

    void setMaxCalls(int max);

    void setMediaEncryption(MediaEncryption encryption);

    void setMicGainDb(float gain);

    void setNetworkReachable(boolean reachable);

    void setNativePreviewWindowId(Object windowId);

    void setNativeVideoWindowId(Object windowId);

    void setNativeRingingEnabled(boolean enabled);

    void setNortpTimeout(int seconds);

    void setPlayFile(String file);

    void setPrimaryContact(String contact);

    void setRing(String file);

    void setRingDuringIncomingEarlyMedia(boolean enabled);

    void setRingback(String file);

    void setRootCa(String path);

    void setStunServer(String server);

    void setUserAgent(String name, String version);

    void setVideoActivationPolicy(VideoActivationPolicy policy);

    void setVideoCaptureEnabled(boolean enabled);

    void setVideoDisplayEnabled(boolean enabled);

    void setVideoPreviewEnabled(boolean enabled);

    void setZrtpSecretsFile(String file);

    void verifyServerCertificates(boolean enabled);

    void verifyServerCn(boolean enabled);

    int start();

    void stop();
}

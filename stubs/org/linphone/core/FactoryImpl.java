// Stand-in for the org.linphone.core SDK: the factory behind Factory.instance() (our own code, no media, no network).
package org.linphone.core;

final class FactoryImpl extends Factory {
    private final LoggingServiceImpl loggingService = new LoggingServiceImpl();
    private LogCollectionState logCollectionState = LogCollectionState.Disabled;
    private boolean debugMode;
    private String debugTag;

    @Override
    public Address createAddress(String address) {
        return AddressImpl.parse(address);
    }

    @Override
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
            String domain) {
        return new AuthInfoImpl(username, userid, passwd, ha1, realm, domain);
    }

    @Override
    public Config createConfigWithFactory(String path, String factoryPath) {
        return new ConfigImpl(path, factoryPath);
    }

    @Override
    public Content createContent() {
        return new ContentImpl();
    }

    @Override
    public Core createCoreWithConfig(Config config, Object context) {
        return new CoreImpl(config != null ? config : new ConfigImpl(null, null), context);
    }

    @Override
    public Transports createTransports() {
        return new TransportsImpl();
    }

    @Override
    public VideoActivationPolicy createVideoActivationPolicy() {
        return new VideoActivationPolicyImpl();
    }

    @Override
    public void enableLogCollection(LogCollectionState state) {
        // Only kept in a field here; the SDK writes collected logs to files when enabled.
        logCollectionState = state;
    }

    @Override
    public LoggingService getLoggingService() {
        return loggingService;
    }

    @Override
    public void setDebugMode(boolean enabled, String tag) {
        // Only stored here; the SDK turns on debug log output with this tag.
        debugMode = enabled;
        debugTag = tag;
    }
}

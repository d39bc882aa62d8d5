// Stand-in for the org.linphone.core.Factory SDK type (our own code, no media, no network).
package org.linphone.core;

/** Entry point: {@link #instance()} gives the single factory that creates cores and value objects. */
public abstract class Factory {
    private static Factory instance;

    public static synchronized Factory instance() {
        if (instance == null) {
            instance = new FactoryImpl();
        }
        return instance;
    }

    public abstract Address createAddress(String address);

    public abstract AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm,
            String domain);

    public abstract Config createConfigWithFactory(String path, String factoryPath);

    public abstract Content createContent();

    public abstract Core createCoreWithConfig(Config config, Object context);

    public abstract Transports createTransports();

    public abstract VideoActivationPolicy createVideoActivationPolicy();

    public abstract void enableLogCollection(LogCollectionState state);

    public abstract LoggingService getLoggingService();

    public abstract void setDebugMode(boolean enabled, String tag);
}

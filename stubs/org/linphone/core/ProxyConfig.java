// Stand-in for the org.linphone.core.ProxyConfig SDK type (our own code, no media, no network).
package org.linphone.core;

public interface ProxyConfig {
    Address getIdentityAddress();

    RegistrationState getState();

    int setIdentityAddress(Address identity);

    int done();

    void edit();

    String getDomain();

    void setDialEscapePlus(boolean enabled);

    void setDialPrefix(String prefix);

    void setPublishEnabled(boolean enabled);

    void setPushNotificationAllowed(boolean allowed);

    void setQualityReportingCollector(String collector);

    void setQualityReportingEnabled(boolean enabled);

    void setQualityReportingInterval(int seconds);

    void setRegisterEnabled(boolean enabled);

    void setRemotePushNotificationAllowed(boolean allowed);

    int setRoute(String route);

    int setServerAddr(String serverAddress);

    Address normalizeSipUri(String username);
}

// Stand-in for the org.linphone.core.Address SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Address {
    String asString();

    void setTransport(TransportType transport);

    String asStringUriOnly();

    String getDisplayName();

    String getDomain();

    String getUsername();

    int setDisplayName(String displayName);

    Address clone();
}

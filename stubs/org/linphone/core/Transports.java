// Stand-in for the org.linphone.core.Transports SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Transports {
    int getTlsPort();

    void setTcpPort(int port);

    void setTlsPort(int port);

    void setUdpPort(int port);
}

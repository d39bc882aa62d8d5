// Stand-in for the org.linphone.core SDK: SIP transport ports holder (our own code, no media, no network).
package org.linphone.core;

/** Ports per transport: 0 disables a transport, -1 asks for a random port. */
final class TransportsImpl implements Transports {
    private int udpPort;
    private int tcpPort;
    private int tlsPort;

    TransportsImpl copy() {
        TransportsImpl copy = new TransportsImpl();
        copy.udpPort = udpPort;
        copy.tcpPort = tcpPort;
        copy.tlsPort = tlsPort;
        return copy;
    }

    @Override
    public int getTlsPort() {
        return tlsPort;
    }

    @Override
    public void setTcpPort(int port) {
        tcpPort = port;
    }

    @Override
    public void setTlsPort(int port) {
        tlsPort = port;
    }

    @Override
    public void setUdpPort(int port) {
        udpPort = port;
    }

    @Override
    public String toString() {
        return "udp=" + udpPort + " tcp=" + tcpPort + " tls=" + tlsPort;
    }
}

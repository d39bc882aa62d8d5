// Stand-in for the org.linphone.core SDK: tunnel settings holder (our own code, no media, no network).
package org.linphone.core;

final class TunnelImpl implements Tunnel {
    boolean sipEnabled;

    @Override
    public void setSipEnabled(boolean enabled) {
        sipEnabled = enabled;
    }
}

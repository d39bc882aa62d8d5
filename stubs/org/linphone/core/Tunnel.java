// Stand-in for the org.linphone.core.Tunnel SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Tunnel {
    void setSipEnabled(boolean enabled);
}

// Stand-in for the org.linphone.core.AudioDevice SDK type (our own code, no media, no network).
package org.linphone.core;

public interface AudioDevice {
    Type getType();

    /**
     * SDK lists more.
     */
    enum Type {
        Speaker,
        Earpiece
    }
}

// Stand-in for the org.linphone.core.Conference SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Conference {
    boolean isIn();

    /**
     * This enum has no constants in this stub, unlike the SDK's Conference.State, which names the
     * conference's life-cycle states.
     */
    enum State {
    }
}

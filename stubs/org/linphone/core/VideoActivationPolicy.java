// Stand-in for the org.linphone.core.VideoActivationPolicy SDK type (our own code, no media, no network).
package org.linphone.core;

public interface VideoActivationPolicy {
    void setAutomaticallyAccept(boolean enabled);

    void setAutomaticallyInitiate(boolean enabled);
}

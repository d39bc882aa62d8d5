// Stand-in for the org.linphone.core SDK: video activation policy holder (our own code, no media, no network).
package org.linphone.core;

final class VideoActivationPolicyImpl implements VideoActivationPolicy {
    boolean automaticallyAccept;
    boolean automaticallyInitiate;

    @Override
    public void setAutomaticallyAccept(boolean enabled) {
        automaticallyAccept = enabled;
    }

    @Override
    public void setAutomaticallyInitiate(boolean enabled) {
        automaticallyInitiate = enabled;
    }
}

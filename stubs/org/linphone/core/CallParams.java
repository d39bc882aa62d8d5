// Stand-in for the org.linphone.core.CallParams SDK type (our own code, no media, no network).
package org.linphone.core;

public interface CallParams {
    void setLowBandwidthEnabled(boolean enabled);

    boolean isLowBandwidthEnabled();

    void addCustomHeader(String name, String value);

    String getCustomHeader(String name);

    boolean isVideoEnabled();

    void setVideoEnabled(boolean enabled);

    MediaEncryption getMediaEncryption();
}

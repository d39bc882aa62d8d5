// Stand-in for the org.linphone.core SDK: call parameters holder (our own code, no media, no network).
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

final class CallParamsImpl implements CallParams {
    private boolean videoEnabled;
    private boolean lowBandwidthEnabled;
    MediaEncryption mediaEncryption = MediaEncryption.None;
    private final Map<String, String> customHeaders = new LinkedHashMap<>();

    CallParamsImpl(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    CallParamsImpl copy() {
        CallParamsImpl copy = new CallParamsImpl(videoEnabled);
        copy.lowBandwidthEnabled = lowBandwidthEnabled;
        copy.mediaEncryption = mediaEncryption;
        copy.customHeaders.putAll(customHeaders);
        return copy;
    }

    @Override
    public MediaEncryption getMediaEncryption() {
        return mediaEncryption;
    }

    @Override
    public void setLowBandwidthEnabled(boolean enabled) {
        lowBandwidthEnabled = enabled;
    }

    @Override
    public boolean isLowBandwidthEnabled() {
        return lowBandwidthEnabled;
    }

    @Override
    public synchronized void addCustomHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    @Override
    public synchronized String getCustomHeader(String name) {
        for (Map.Entry<String, String> header : customHeaders.entrySet()) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    @Override
    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        videoEnabled = enabled;
    }
}

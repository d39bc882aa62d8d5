// Stand-in for the org.linphone.core SDK: call statistics (all zero) (our own code, no media, no network).
package org.linphone.core;

/**
 * Always zero in this stub, unlike the SDK, which measures live streams.
 */
final class CallStatsImpl implements CallStats {
    @Override
    public float getUploadBandwidth() {
        return 0f;
    }

    @Override
    public float getDownloadBandwidth() {
        return 0f;
    }

    @Override
    public float getReceiverInterarrivalJitter() {
        return 0f;
    }

    @Override
    public float getReceiverLossRate() {
        return 0f;
    }

    @Override
    public float getSenderInterarrivalJitter() {
        return 0f;
    }

    @Override
    public float getSenderLossRate() {
        return 0f;
    }
}

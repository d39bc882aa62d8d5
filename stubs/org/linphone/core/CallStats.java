// Stand-in for the org.linphone.core.CallStats SDK type (our own code, no media, no network).
package org.linphone.core;

public interface CallStats {
    float getUploadBandwidth();

    float getDownloadBandwidth();

    float getReceiverInterarrivalJitter();

    float getReceiverLossRate();

    float getSenderInterarrivalJitter();

    float getSenderLossRate();
}

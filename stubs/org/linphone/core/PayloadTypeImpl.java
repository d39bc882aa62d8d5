// Stand-in for the org.linphone.core SDK: codec entry (our own code, no media, no network).
package org.linphone.core;

final class PayloadTypeImpl implements PayloadType {
    final String mimeType;
    final int clockRate;
    final int channels;
    private boolean enabled;
    private int number;

    PayloadTypeImpl(String mimeType, int clockRate, int channels, int number) {
        this.mimeType = mimeType;
        this.clockRate = clockRate;
        this.channels = channels;
        this.number = number;
        this.enabled = true;
    }

    boolean matches(String type, int rate, int channelCount) {
        return mimeType.equalsIgnoreCase(type) && (rate == -1 || rate == clockRate)
                && (channelCount == -1 || channelCount == channels);
    }

    @Override
    public int enable(boolean enabled) {
        this.enabled = enabled;
        // Always 0 in this stub, while the SDK returns -1 when enabling fails.
        return 0;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void setNumber(int number) {
        this.number = number;
    }
}

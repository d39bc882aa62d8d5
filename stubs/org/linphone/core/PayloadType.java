// Stand-in for the org.linphone.core.PayloadType SDK type (our own code, no media, no network).
package org.linphone.core;

public interface PayloadType {
    int enable(boolean enabled);

    String getMimeType();

    void setNumber(int number);
}

// Stand-in for the org.linphone.core.CallLog SDK type (our own code, no media, no network).
package org.linphone.core;

public interface CallLog {
    String getCallId();

    Call.Dir getDir();

    /** Seconds the call was connected. */
    int getDuration();

    Address getFromAddress();

    /** Milliseconds since the epoch at which the call was created. */
    long getStartDate();

    Call.Status getStatus();

    Address getToAddress();
}

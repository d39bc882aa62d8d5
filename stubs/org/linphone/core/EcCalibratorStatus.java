// Stand-in for the org.linphone.core.EcCalibratorStatus SDK type (our own code, no media, no network).
package org.linphone.core;

public enum EcCalibratorStatus {
    InProgress,
    Done,
    DoneNoEcho,
    Failed
}

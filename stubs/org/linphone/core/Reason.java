// Stand-in for the org.linphone.core.Reason SDK type (our own code, no media, no network).
package org.linphone.core;

public enum Reason {
    Busy,
    Declined
}

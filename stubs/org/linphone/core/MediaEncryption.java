// Stand-in for the org.linphone.core.MediaEncryption SDK type (our own code, no media, no network).
package org.linphone.core;

public enum MediaEncryption {
    None,
    SRTP
}

// Stand-in for the org.linphone.core.TransportType SDK type (our own code, no media, no network).
package org.linphone.core;

public enum TransportType {
    Tls
}

// Stand-in for the org.linphone.core.GlobalState SDK type (our own code, no media, no network).
package org.linphone.core;

public enum GlobalState {
    Off,
    On
}

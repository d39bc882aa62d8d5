// Stand-in for the org.linphone.core.LogCollectionState SDK type (our own code, no media, no network).
package org.linphone.core;

public enum LogCollectionState {
    Disabled,
    Enabled
}

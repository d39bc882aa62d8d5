// Stand-in for the org.linphone.core.ConfiguringState SDK type (our own code, no media, no network).
package org.linphone.core;

/**
 * This enum has no constants in this stub, unlike the SDK, which names the results of remote
 * provisioning.
 */
public enum ConfiguringState {
}

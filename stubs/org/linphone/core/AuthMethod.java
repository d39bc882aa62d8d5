// Stand-in for the org.linphone.core.AuthMethod SDK type (our own code, no media, no network).
package org.linphone.core;

/**
 * No constants, unlike the SDK's enum.
 */
public enum AuthMethod {
}

// Stand-in for the org.linphone.core.AuthInfo SDK type (our own code, no media, no network).
package org.linphone.core;

public interface AuthInfo {
}

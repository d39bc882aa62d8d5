// Stand-in for the org.linphone.core.VersionUpdateCheckResult SDK type (our own code, no media, no network).
package org.linphone.core;

public enum VersionUpdateCheckResult {
}

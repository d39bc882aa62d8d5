// Stand-in for the org.linphone.core.CoreException SDK type (our own code, no media, no network).
package org.linphone.core;

/** Unchecked, so that callers may catch it around any core call. */
public class CoreException extends RuntimeException {
    public CoreException(String message) {
        super(message);
    }
}

// Stand-in for the org.linphone.core.CoreListener SDK type (our own code, no media, no network).
package org.linphone.core;

/** Marker type for core listeners; callbacks are delivered to {@link CoreListenerStub} subclasses. */
public interface CoreListener {
}

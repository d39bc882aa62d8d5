// Stand-in for the org.linphone.core.Event SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Event {
    String getCustomHeader(String name);
}

// Stand-in for the org.linphone.core.LoggingService SDK type (our own code, no media, no network).
package org.linphone.core;

public interface LoggingService {
    void addListener(LoggingServiceListener listener);

    void removeListener(LoggingServiceListener listener);
}

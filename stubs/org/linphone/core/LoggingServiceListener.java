// Stand-in for the org.linphone.core.LoggingServiceListener SDK type (our own code, no media, no network).
package org.linphone.core;

public interface LoggingServiceListener {
    void onLogMessageWritten(LoggingService logService, String domain, LogLevel level, String message);
}

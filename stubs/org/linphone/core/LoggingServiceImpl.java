// Stand-in for the org.linphone.core SDK: logging service keeping its listeners (our own code, no media, no network).
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class LoggingServiceImpl implements LoggingService {
    final List<LoggingServiceListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(LoggingServiceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(LoggingServiceListener listener) {
        listeners.remove(listener);
    }
}

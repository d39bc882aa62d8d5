// Stand-in for the org.linphone.core.LogLevel SDK type (our own code, no media, no network).
package org.linphone.core;

public enum LogLevel {
    Debug,
    Trace,
    Message,
    Warning,
    Error,
    Fatal
}

// Stand-in for the org.linphone.core.InfoMessage SDK type (our own code, no media, no network).
package org.linphone.core;

public interface InfoMessage {
    void setContent(Content content);
}

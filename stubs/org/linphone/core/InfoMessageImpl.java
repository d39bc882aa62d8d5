// Stand-in for the org.linphone.core SDK: INFO message holder (our own code, no media, no network).
package org.linphone.core;

final class InfoMessageImpl implements InfoMessage {
    Content content;

    @Override
    public void setContent(Content content) {
        this.content = content;
    }
}

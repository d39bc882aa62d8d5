// Stand-in for the org.linphone.core SDK: local conference (our own code, no media, no network).
package org.linphone.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class ConferenceImpl implements Conference {
    final List<CallImpl> members = new CopyOnWriteArrayList<>();
    boolean in;

    @Override
    public boolean isIn() {
        return in;
    }
}

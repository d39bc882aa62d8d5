// Stand-in for the org.linphone.core.Account SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Account {
    AccountParams getParams();
}

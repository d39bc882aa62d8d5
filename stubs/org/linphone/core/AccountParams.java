// Stand-in for the org.linphone.core.AccountParams SDK type (our own code, no media, no network).
package org.linphone.core;

public interface AccountParams {
    Address getIdentityAddress();
}

// Stand-in for the org.linphone.core SDK: account view of a proxy config (our own code, no media, no network).
package org.linphone.core;

/** An account and its parameters, both read from one proxy config. */
final class AccountImpl implements Account, AccountParams {
    private final ProxyConfigImpl config;

    AccountImpl(ProxyConfigImpl config) {
        this.config = config;
    }

    @Override
    public AccountParams getParams() {
        // Itself, unlike the SDK's separate params object.
        return this;
    }

    @Override
    public Address getIdentityAddress() {
        return config.getIdentityAddress();
    }
}

// Stand-in for the org.linphone.core SDK: an account's proxy configuration (our own code, no media, no network).
package org.linphone.core;

/**
 * Identity, server and registration settings of one account. Registration is on by default; it
 * runs when the config is added to a core, on {@link Core#refreshRegisters()} and on
 * {@link #done()} once the config belongs to a core.
 */
final class ProxyConfigImpl implements ProxyConfig {
    private final AccountImpl account = new AccountImpl(this);
    CoreImpl core;
    private AddressImpl identity;
    private AddressImpl serverAddress;
    private AddressImpl route;
    private boolean registerEnabled = true;
    private boolean publishEnabled;
    private boolean pushNotificationAllowed;
    private boolean remotePushNotificationAllowed;
    private boolean qualityReportingEnabled;
    private String qualityReportingCollector;
    private int qualityReportingInterval;
    private String dialPrefix;
    private boolean dialEscapePlus;
    private boolean editing;
    /** State last told to listeners. */
    private volatile RegistrationState state = RegistrationState.None;
    /** State last queued for delivery; decides what the next action does. */
    RegistrationState scheduledState = RegistrationState.None;

    Account getAccount() {
        return account;
    }

    boolean isRegisterEnabled() {
        return registerEnabled;
    }

    boolean canRegister() {
        return identity != null && serverAddress != null;
    }

    void applyState(RegistrationState state) {
        this.state = state;
    }

    @Override
    public Address getIdentityAddress() {
        return identity;
    }

    @Override
    public int setIdentityAddress(Address identity) {
        this.identity = identity == null ? null : ((AddressImpl) identity).clone();
        return 0;
    }

    @Override
    public RegistrationState getState() {
        return state;
    }

    @Override
    public void edit() {
        editing = true;
    }

    @Override
    public int done() {
        editing = false;
        if (core != null) {
            core.updateRegistration(this);
        }
        return 0;
    }

    @Override
    public String getDomain() {
        return identity == null ? null : identity.getDomain();
    }

    @Override
    public void setDialEscapePlus(boolean enabled) {
        dialEscapePlus = enabled;
    }

    @Override
    public void setDialPrefix(String prefix) {
        dialPrefix = prefix;
    }

    @Override
    public void setPublishEnabled(boolean enabled) {
        // Only stored here; in the SDK, enabling it makes the account publish its presence.
        publishEnabled = enabled;
    }

    @Override
    public void setPushNotificationAllowed(boolean allowed) {
        pushNotificationAllowed = allowed;
    }

    @Override
    public void setQualityReportingCollector(String collector) {
        qualityReportingCollector = collector;
    }

    @Override
    public void setQualityReportingEnabled(boolean enabled) {
        // Only stored here; the SDK sends call quality reports to the collector when this is
        // enabled.
        qualityReportingEnabled = enabled;
    }

    @Override
    public void setQualityReportingInterval(int seconds) {
        qualityReportingInterval = seconds;
    }

    @Override
    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    @Override
    public void setRemotePushNotificationAllowed(boolean allowed) {
        remotePushNotificationAllowed = allowed;
    }

    @Override
    public int setRoute(String route) {
        if (route == null || route.isEmpty()) {
            this.route = null;
            return 0;
        }
        AddressImpl parsed = AddressImpl.parse(route);
        if (parsed == null) {
            return -1;
        }
        this.route = parsed;
        return 0;
    }

    @Override
    public int setServerAddr(String serverAddress) {
        if (serverAddress == null || serverAddress.isEmpty()) {
            this.serverAddress = null;
            return 0;
        }
        AddressImpl parsed = AddressImpl.parse(serverAddress);
        if (parsed == null) {
            return -1;
        }
        this.serverAddress = parsed;
        return 0;
    }

    /**
     * Turns what the user typed into an address: a full SIP URI is parsed as is, "user@host"
     * gets the sip scheme, and a bare user or phone number is placed on this config's identity
     * (same host, port and transport). Visual separators in phone numbers are dropped and, with
     * dial escape plus on, a leading '+' becomes "00".
     */
    @Override
    public Address normalizeSipUri(String username) {
        if (username == null || username.trim().isEmpty()) {
            return null;
        }
        String text = username.trim();
        String lower = text.toLowerCase();
        if (lower.startsWith("sip:") || lower.startsWith("sips:") || text.indexOf('<') >= 0) {
            return AddressImpl.parse(text);
        }
        if (text.indexOf('@') >= 0) {
            return AddressImpl.parse("sip:" + text);
        }
        if (text.matches("[+]?[0-9 ().*#-]+")) {
            text = text.replaceAll("[ ().-]", "");
            if (dialEscapePlus && text.startsWith("+")) {
                text = "00" + text.substring(1);
            }
        }
        if (identity == null || text.isEmpty() || text.matches(".*[\\s<>\"@;:?].*")) {
            return null;
        }
        AddressImpl address = identity.clone();
        address.setDisplayName(null);
        address.username = text;
        return address;
    }
}

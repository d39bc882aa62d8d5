package unnamed;

/**
 * A SIP account the phone can call from, by the id Android's telecom knows it by.
 */
public final class SipAccount {
    private final String id;

    public SipAccount(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

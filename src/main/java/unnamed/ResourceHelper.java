/*
 * Wraps Resourcepart.from and turns its checked stringprep failure into an unchecked one, so
 * callers need no try block.
 */
package unnamed;

import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * The XMPP resource a connection signs in with.
 */
public final class ResourceHelper {

    private ResourceHelper() {
    }

    /**
     * The name as a resource part; a name XMPP does not accept is an IllegalArgumentException.
     */
    public static Resourcepart createResource(String name) {
        try {
            return Resourcepart.from(name);
        } catch (XmppStringprepException e) {
            // The message is the rejected name, and the stringprep error is kept as the cause.
            throw new IllegalArgumentException(name, e);
        }
    }
}

/*
 * Registers a wrapper whose getPrimitive turns a keyset of signers into a PublicKeySignImpl
 * holding the keyset and a monitoring logger. The logger comes from the global monitoring
 * registry, tagged public_key_sign and sign, only when a check on the keyset passes. Otherwise the
 * do-nothing logger is used.
 */
package unnamed;

import java.security.GeneralSecurityException;

public class PublicKeySignKeyManager implements PrimitiveSetWrapper<PublicKeySigner, PublicKeySigner> {
    public static void register() throws GeneralSecurityException {
        com.google.crypto.tink.d.p(new PublicKeySignKeyManager());
    }
    public static final byte[] EMPTY_SUFFIX = new byte[] {0};

    public static class PublicKeySignImpl implements PublicKeySigner {
        public final com.google.crypto.tink.c<PublicKeySigner> keyset;
        public final MonitoringClient.Logger signer;

        public PublicKeySignImpl(final com.google.crypto.tink.c<PublicKeySigner> keyset) {
            this.keyset = keyset;
            if (keyset.i()) {
                signer =
                        MonitoringRegistry.getGlobalInstance()
                                .getMonitoringClient()
                                .createLogger(MonitoringUtils.getKeysetInfo(keyset), "public_key_sign", "sign");
            } else {
                signer = MonitoringUtils.DO_NOTHING_LOGGER;
            }
        }
    }

    @Override
    public Class<PublicKeySigner> getPrimitiveClass() {
        return PublicKeySigner.class;
    }

    @Override
    public Class<PublicKeySigner> getKeyClass() {
        return PublicKeySigner.class;
    }

    @Override
    public PublicKeySigner getPrimitive(com.google.crypto.tink.c<PublicKeySigner> keyset) {
        return new PublicKeySignImpl(keyset);
    }
}

/*
 * Holds two pieces of key material, each built with KeyMaterial.copyFrom from a byte array.
 * fromEncodedKey uses the given bytes as the first key and bytes derived from them by
 * KeyDerivation as the second.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class SecretKeyPair implements KeyPairLike {
    public final KeyMaterial primaryKey;
    public final KeyMaterial secondaryKey;

    public SecretKeyPair(byte[] encryptKeyBytes, byte[] macKeyBytes) {
        this.primaryKey = KeyMaterial.copyFrom(encryptKeyBytes);
        this.secondaryKey = KeyMaterial.copyFrom(macKeyBytes);
    }

    public static SecretKeyPair fromEncodedKey(final byte[] encodedKey)
        throws GeneralSecurityException {
        // Any GeneralSecurityException from the derivation propagates before any object is built.
        return new SecretKeyPair(encodedKey, KeyDerivation.derive(encodedKey));
    }
}

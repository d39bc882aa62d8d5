/*
 * Declares a check that a signature over a message matches a public key.
 */
package unnamed;

public interface SignatureVerifier {
    boolean verify(byte[] message, byte[] signature, byte[] publicKey);
}

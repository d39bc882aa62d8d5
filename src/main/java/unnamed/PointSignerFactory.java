/*
 * Creates signers and verifiers from their parameter objects, each with a boolean flag.
 */
package unnamed;

public interface PointSignerFactory {
    PointSigner createSigner(SignerParams signerParams, boolean z);

    PointVerifier createVerifier(VerifierParams verifierParams, boolean z);
}

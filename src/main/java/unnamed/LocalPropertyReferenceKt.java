/*
 * Both methods always throw UnsupportedOperationException; accessUnsupportedReference only
 * delegates to unsupportedReference, so neither ever returns.
 */
package unnamed;

public final class LocalPropertyReferenceKt {
    public static final Void accessUnsupportedReference() {
        return unsupportedReference();
    }

    public static final Void unsupportedReference() {
        throw new UnsupportedOperationException("Not supported for local property reference.");
    }
}

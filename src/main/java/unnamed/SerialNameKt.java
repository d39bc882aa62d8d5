/*
 * Wraps a non-null name in a new SerialNameHolder, and a null name throws at once.
 */
package unnamed;

public final class SerialNameKt {
    public static final SerialNameHolder createSerialName(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        return new SerialNameHolder(name);
    }
}

/*
 * Serves only as a parameter type that tells those constructor overloads apart.
 */
package unnamed;

/**
 * Marks the package-private constructors that a generated message class opens to its nested
 * Builder (javac's synthetic accessor class). No instance is ever made: callers pass null.
 */
public final class BuilderAccessMarker {
    private BuilderAccessMarker() {
    }
}

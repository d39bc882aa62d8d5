/*
 * Wraps a piece of work in a paired acquire and release and returns the work's result.
 */
package unnamed;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Runs a piece of work between an acquire and a release: the release always runs, with what the
 * acquire returned, also when the work throws.
 */
public final class Bracket {
    private Bracket() {
    }

    public static <A, R> R run(Function0<? extends A> acquire, Function1<? super A, ?> release, Function0<? extends R> use) {
        // Acquired before the try, so if acquire throws there is nothing to release and release is
        // not called.
        A resource = acquire.invoke();
        try {
            return use.invoke();
        } finally {
            // release's return value is ignored; an exception thrown here replaces one thrown by
            // use.
            release.invoke(resource);
        }
    }
}

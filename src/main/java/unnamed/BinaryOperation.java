package unnamed;

import kotlin.reflect.KFunction;


/**
 * A function accepting two arguments and producing a result.
 *
 * @param <P1>  input argument type #1.
 * @param <P2>  input argument type #2.
 * @param <R>  result type.
 */
public interface BinaryOperation<P1, P2, R> extends KFunction<R> {

    /**
     * Invokes the function with the specified arguments and returns the result.
     * @param p1 input argument #1.
     * @param p2 input argument #2.
     * @return the result of the function.
     */
    R invoke(P1 p1, P2 p2);
}

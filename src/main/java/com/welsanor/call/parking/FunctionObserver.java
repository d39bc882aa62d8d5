package com.welsanor.call.parking;

import unnamed.eg3;
import unnamed.pz1;
import unnamed.ui2;
import unnamed.xz1;
import unnamed.yy1;

/**
 * Adapts a function to an observer. Equality and hash follow the wrapped function, so two wrappers
 * of one function count as the same observer.
 */
public final class FunctionObserver implements eg3, xz1 {
    public final yy1 function;

    public FunctionObserver(yy1 function) {
        ui2.g(function, "function");
        this.function = function;
    }

    @Override
    public final void b(Object obj) {
        function.invoke(obj);
    }

    @Override
    public final pz1<?> a() {
        return function;
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof eg3) && (obj instanceof xz1)) {
            return ui2.b(a(), ((xz1) obj).a());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return a().hashCode();
    }
}

package org.linphone.setup;

import kotlin.Function;
import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import androidx.lifecycle.Observer;

/**
 * Observer wrapper for a single-argument lambda or function reference.
 * <p>
 * Purpose: Simplifies LiveData observation by allowing use of lambda expressions or Kotlin function
 * references that take exactly one parameter (typically representing the observed value).<br>
 * <p>
 */

public final class FunctionObserver implements Observer, FunctionAdapter {
    public final Function1 function;

    /**
     * Primary constructor.
     *
     * @param function Single-parameter lambda/function reference that will be invoked when
     *                 the observed LiveData emits a new value.
     *                 <p>
     */
    public FunctionObserver(Function1 function) {
        this.function = function;
    }

    @Override
    public final Function<?> getFunctionDelegate() {
        return this.function;
    }

    @Override
    public final void onChanged(Object value) {
        this.function.invoke(value);
    }

    @Override
    public final boolean equals(Object obj) {
        if ((obj instanceof Observer) && (obj instanceof FunctionAdapter)) {
            return Intrinsics.areEqual(getFunctionDelegate(), ((FunctionAdapter) obj).getFunctionDelegate());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return getFunctionDelegate().hashCode();
    }
}

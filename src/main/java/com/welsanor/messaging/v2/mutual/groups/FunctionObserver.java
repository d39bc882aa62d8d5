/*
 * Adapts a Kotlin one-argument function into a LiveData Observer: each change is passed to the
 * function, and its return value is ignored. Equality and hashing go through the wrapped function,
 * so two wrappers of the same function count as the same observer.
 */
package com.welsanor.messaging.v2.mutual.groups;

import kotlin.jvm.internal.FunctionAdapter;
import kotlin.jvm.functions.Function1;
import kotlin.Function;
import androidx.lifecycle.Observer;

public final class FunctionObserver implements Observer, FunctionAdapter {

    public final Function1 function;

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
    public final boolean equals(Object other) {
        // Equality is not limited to this class. Any Observer that is also a FunctionAdapter
        // compares by its delegate, which keeps equals consistent with hashCode.
        if (other instanceof Observer && other instanceof FunctionAdapter) {
            return this.getFunctionDelegate().equals(((FunctionAdapter) other).getFunctionDelegate());
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return this.getFunctionDelegate().hashCode();
    }
}

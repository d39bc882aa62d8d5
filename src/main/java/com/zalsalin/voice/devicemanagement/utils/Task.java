/*
 * Wraps a Runnable with a non-null name so that work posted to an executor shows where it came
 * from when printed. run only delegates to the wrapped Runnable. toString returns the name, which
 * is what executors and logs print for the object.
 */
package com.zalsalin.voice.devicemanagement.utils;

import java.util.Objects;

/**
 * A named unit of work handed to an {@link java.util.concurrent.Executor}. The name tells, in a
 * thread dump or an executor's log, where the work was posted from.
 */
public final class Task implements Runnable
{
    private final String mName;
    private final Runnable mRunnable;

    private Task(String name, Runnable runnable) {
        // Null is rejected at construction, so run and toString never meet a null.
        mName = Objects.requireNonNull(name);
        mRunnable = Objects.requireNonNull(runnable);
    }

    /**
     * @throws NullPointerException If name or runnable is null
     */
    public static Task create(String name, Runnable runnable) {
        return new Task(name, runnable);
    }

    @Override
    public void run() {
        mRunnable.run();
    }

    @Override
    public String toString() {
        return mName;
    }
}

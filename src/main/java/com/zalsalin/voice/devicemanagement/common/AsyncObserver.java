/*
 * Moves event delivery off the caller's thread. Each event is wrapped in a Task that carries the
 * given name and is handed to the executor, which then calls the wrapped observer.
 */
package com.zalsalin.voice.devicemanagement.common;

import com.zalsalin.voice.devicemanagement.utils.Task;

import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * An {@link Observer} that hands each event to another observer on an {@link Executor}, so the
 * source of the events never runs the observer's code on its own thread.
 */
final class AsyncObserver<T> implements Observer<T>
{
    private final String mName;
    private final Observer<T> mObserver;
    private final Executor mExecutor;

    /**
     * @param name     Names the tasks posted to the executor
     * @throws NullPointerException If name, observer or executor is null
     */
    AsyncObserver(String name, Observer<T> observer, Executor executor) {
        mName = Objects.requireNonNull(name);
        mObserver = Objects.requireNonNull(observer);
        mExecutor = Objects.requireNonNull(executor);
    }

    @Override
    public void onEvent(T event) {
        // Returns as soon as the task is handed over. The delivery order and thread depend on the
        // executor, and an exception from the observer is raised there, not here.
        mExecutor.execute(Task.create(mName, () -> mObserver.onEvent(event)));
    }
}

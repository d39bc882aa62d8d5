/*
 * Holds one shared single-thread executor, so a task that blocks on it delays every task queued
 * after it. The private constructor keeps the class from being instantiated.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the app's background work.
 */
public final class AppExecutors {

    /**
     * One thread, so background tasks given to it run one after the other in the order given.
     */
    public static final Executor background = Executors.newSingleThreadExecutor();

    private AppExecutors() {
    }
}

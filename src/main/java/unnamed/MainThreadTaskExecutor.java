/*
 * Provides two ways to run work. getMainThreadExecutor posts each Runnable to a Handler on the
 * main looper. executeSerially passes tasks to a SerialExecutor built over the executor supplied
 * to the constructor.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadTaskExecutor implements TaskExecutor {

    /**
     * Bound to the main looper, so posted runnables run on the main thread whatever thread calls
     * execute.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Executor mainExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            postToMainThread(command);
        }
    };
    public final SerialExecutor serialExecutor;

    public MainThreadTaskExecutor(Executor fillInExecutor) {
        // The supplied executor is wrapped once, and the same SerialExecutor is returned by
        // getSerialExecutor.
        serialExecutor = new SerialExecutor(fillInExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainExecutor;
    }

    @Override
    public void executeSerially(Runnable task) {
        serialExecutor.execute(task);
    }

    @Override
    public SerialExecutor getSerialExecutor() {
        return serialExecutor;
    }

    public void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}

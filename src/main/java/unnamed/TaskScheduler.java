/*
 * Static entry points forward to TaskSchedulerImpl. enqueue wraps a single request for enqueueAll,
 * so subclasses implement only enqueueAll and cancelByTag.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.Collections;
import java.util.List;

@SuppressLint("AddedAbstractMethod")
public abstract class TaskScheduler {
    public static TaskScheduler getInstance(Context ctx) {
        return TaskSchedulerImpl.getInstance(ctx);
    }
    public static void initialize(Context ctx, androidx.work.a config) {
        TaskSchedulerImpl.initialize(ctx, config);
    }

    /**
     * singletonList is immutable, so enqueueAll must not modify the list it receives.
     */
    public final TaskOperation enqueue(androidx.work.e request) {

        return this.enqueueAll(Collections.singletonList(request));
    }
    public abstract TaskOperation cancelByTag(String tag);
    public abstract TaskOperation enqueueAll(List<? extends androidx.work.e> workers);
}

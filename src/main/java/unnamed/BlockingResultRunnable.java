/*
 * Computes a value from the given service, stores it in the shared AtomicReference, and wakes a
 * thread waiting on that same reference.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class BlockingResultRunnable implements Runnable {
    public final AtomicReference result;
    public final com.google.android.gms.measurement.internal.f service;

    public BlockingResultRunnable(com.google.android.gms.measurement.internal.f service, AtomicReference result) {
        this.result = result;
        this.service = service;
    }

    public final void run() {
        // notify needs the reference's monitor to be held, or it throws
        // IllegalMonitorStateException.
        synchronized (this.result) {
            try {
                this.result.set(this.service.d().n(this.service.o().E(), MeasurementFlags.LOOKUP_FLAG));
            } finally {
                // wake up the thread waiting for the result
                this.result.notify();
            }
        }
    }
}

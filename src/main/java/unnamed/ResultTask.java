package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stores a value read from the measurement service in the given reference and wakes any thread
 * waiting on it.
 */
public final class ResultTask implements Runnable {

	public final AtomicReference result;
	public final com.google.android.gms.measurement.internal.f service;

	public ResultTask(com.google.android.gms.measurement.internal.f service, AtomicReference result) {
		this.result = result;
		this.service = service;
	}

	@Override
	public final void run() {
		// The notify runs in finally while the lock is held, so a thread waiting on this reference
		// wakes even if reading the value throws.
		synchronized (result) {
			try {
				result.set(service.d().G(service.o().E()));
			} finally {
				result.notify();
			}
		}
	}
}

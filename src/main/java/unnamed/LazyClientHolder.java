/*
 * Lazily builds one AppClient per process and hands the same one to all callers.
 */
package unnamed;

import android.content.Context;

public class LazyClientHolder {
	public static final LazyClientHolder SHARED_INSTANCE = new LazyClientHolder();
	public AppClient cachedClient = null;
	public static AppClient get(final Context context) {
		return SHARED_INSTANCE.getOrCreate(context);
	}
	/**
	 * Synchronized so that concurrent first calls cannot build two clients.
	 */
	public final synchronized AppClient getOrCreate(Context context) {
		if (cachedClient == null) {
			Context applicationContext;
			// The application context is kept in preference to the given one because the client
			// outlives any single caller.
			if (context.getApplicationContext() != null) {
				applicationContext = context.getApplicationContext();
			} else {
				applicationContext = context;
			}
			cachedClient = new AppClient(applicationContext);
		}
		return cachedClient;
	}
}

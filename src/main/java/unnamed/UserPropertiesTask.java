/*
 * A Runnable that asks the host's user-properties service for the properties of one app id and
 * origin and converts the reply into a Bundle. It hands a Bundle to the callback through the
 * host's utilities in every case that reaches the finally block. If the service is missing or the
 * remote call fails, the error is logged and the callback receives the empty Bundle created at the
 * start.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.measurement.internal.zzn;

public final class UserPropertiesTask implements Runnable {

    public final String appId;
    public final String origin;
    public final zzn requestInfo;
    public final boolean includeInternal;
    public final ResultCallback callback;
    public final MeasurementHost host;

    public UserPropertiesTask(MeasurementHost host, String appId,
                       String origin, zzn requestInfo,
                       boolean includeInternal,
                       ResultCallback callback) {
        this.appId = appId;
        this.origin = origin;
        this.requestInfo = requestInfo;
        this.includeInternal = includeInternal;
        this.callback = callback;
        this.host = host;
    }

    @Override
    public final void run() {
        Bundle properties = new Bundle();
        try {
            UserPropertiesService userPropertiesService = MeasurementHost.getService(this.host);
            if (userPropertiesService == null) {
                host.getMonitor().error().log("Failed to get user properties; not connected to service", this.appId, this.origin);
                // Returning here still runs the finally block, so the callback receives the empty
                // Bundle.
                return;
            }
            // requestInfo is checked only after the service is known to be present.
            Preconditions.checkNotNull(this.requestInfo);
            properties = BundleConverter.toBundle(userPropertiesService.getUserProperties(
                    appId, origin, includeInternal, this.requestInfo));

            // The service call is recorded only after a reply has been converted without a
            // RemoteException.
            MeasurementHost.recordServiceCall(host);
        } catch (RemoteException e) {
            host.getMonitor().error().log("Failed to get user properties; remote exception", this.appId, e);
        } finally {
            // properties starts as an empty Bundle, so a failure before the conversion delivers
            // that empty Bundle rather than nothing.
            this.host.getUtils().sendBundle(this.callback, properties);
        }
    }


}

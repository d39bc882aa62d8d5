package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Forwards events to the measurement service, passing the origin along when one is set.
 */
public final class AnalyticsForwarder implements MeasurementEventListener {
  /**
   * The origin decides which of the two calls is used, and both are given the "auto" value.
   */
  public final com.google.android.gms.measurement.internal.f measurement;

  public AnalyticsForwarder(com.google.android.gms.measurement.internal.f measurement) {
    this.measurement = measurement;
  }

  @Override
  public final void onEvent(String origin, String name, Bundle params) {
    // A null or empty origin takes the call that has no origin argument.
    if (!TextUtils.isEmpty(origin)) {
      this.measurement.W("auto", name, params, origin);
    } else {
      this.measurement.z0("auto", name, params);
    }
  }
}

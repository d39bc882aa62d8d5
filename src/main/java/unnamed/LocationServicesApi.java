/*
 * Re-exposes the Google Play services LocationServices entry points as static fields, so callers
 * reach the API handle and the deprecated fused-location, geofencing and settings APIs through one
 * class.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsApi;

public class LocationServicesApi {

    public static final Api<Api.ApiOptions.NoOptions> API = LocationServices.API;

    @Deprecated
    public static final FusedLocationProviderApi FusedLocationApi = LocationServices.FusedLocationApi;

    @Deprecated
    public static final GeofencingApi GeofencingApi = LocationServices.GeofencingApi;

    @Deprecated
    public static final SettingsApi SettingsApi = LocationServices.SettingsApi;

    /**
     * Returns the fused location provider client bound to the given activity.
     */
    public static FusedLocationProviderClient createClient(Activity context) {
        return LocationServices.getFusedLocationProviderClient(context);
    }
}

package unnamed;

import android.app.Activity;

public class LocationServicesApi {

    public static final com.google.android.gms.common.api.a.g<LocationClientImpl> CLIENT_KEY =
            new com.google.android.gms.common.api.a.g<>();
    public static final com.google.android.gms.common.api.a.a_2<LocationClientImpl, Object> CLIENT_BUILDER =
            new LocationClientBuilder();

    public static final com.google.android.gms.common.api.a<Object> API =
            new com.google.android.gms.common.api.a<>("LocationServices.API", CLIENT_BUILDER, CLIENT_KEY);

    @Deprecated
    public static final FusedLocationSource FusedLocationApi = new FusedLocationSourceImpl();

    @Deprecated
    public static final GeofencingSource GeofencingApi = new GeofencingSourceImpl();

    @Deprecated
    public static final LocationSettingsSource SettingsApi = new LocationSettingsSourceImpl();

    public static FusedLocationClient createClient(Activity context) {
        return new FusedLocationClient(context);
    }
}

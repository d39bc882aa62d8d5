/*
 * Shows a map where the user picks a location to send back to the caller or, when launched with
 * "is_lat_lng", views given coordinates and opens them externally. onCreate reads the intent
 * extras and requests the map asynchronously, and onStart asks for location permission only
 * outside lat/lng mode. A granted permission leads to requestLastLocation, which falls back to
 * network-provider updates when no cached fix exists. onMapReady wires the marker and camera
 * listeners: camera moves keep the marker centred and record savedLatitude/savedLongitude, and
 * camera idle starts an AddressLookupThread that geocodes off the main thread and posts the street
 * name to handler. returnLocationResult packs the saved coordinates and fullAddress into the
 * result intent.
 */
package com.welsanor.messaging.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.welsanor.messaging.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import unnamed.ContactPickerFragment;
import unnamed.LocationServicesApi;
import unnamed.Logger;
import unnamed.PermissionRequester;
import unnamed.PermissionUtils;
import unnamed.TransferTabListener;

/**
 * Activity that displays user current position for selection and share.
 */

public class ShareLocationActivity extends FragmentActivity implements
        OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnCameraMoveListener {

    /**
     * Identifier passed to both PermissionUtils.hasPermission and
     * permissionFragment.requestPermission, so both checks refer to the same permission.
     */
    private static final int PERM_REQ_LOCATION = 10;
    /**
     * Request code for the app-details settings screen; onActivityResult matches it and asks for
     * the permission once more.
     */
    private static final int SHARE_PERMISSION_REQUEST_FRAGMENT = 10631;
    /**
     * Request code for the location-source settings screen; on return the activity finishes if the
     * network provider is still off.
     */
    private static final int GPS_PERMISSION_REQUEST = 10634;
    /**
     * Value of Message.what that handler treats as "show this street name".
     */
    private static final int HANDLER_UPDATE_ADDRESS_TEXT = 100;
    /**
     * Key of the string-list extra read by the caller of this activity.
     */
    private static final String SHARE_LOCATION_RESULT_KEY = "share_location_result";
    public ProgressBar progressBar;
    public TextView locationText;
    public Button sendButton;
    public ImageView backButton;
    /**
     * Set from the "is_lat_lng" extra. When true, permission is never requested, camera moves
     * leave the marker and saved position alone, and the send button opens the coordinates
     * externally.
     */
    public boolean latLngMode;

    /**
     * Only assigned from intent extras in lat/lng mode; otherwise they stay 0.0 and are used by
     * neither display path.
     */
    public double latitude;
    public double longitude;
    /**
     * Camera target at the last marker placement or camera move; these, not latitude/longitude,
     * are what returnLocationResult sends back.
     */
    public double savedLatitude;
    public double savedLongitude;

    // Google Map
    public GoogleMap map;

    // The geographical location where the device is currently located. That is, the last-known
    // location retrieved by the Fused Location Provider.
    public Location lastLocation;

    // Variable holds the result returned to Activity that starts it
    public ArrayList<String> resultValues = new ArrayList<>();

    // Variable holds the address at last position marked on map
    public String lastAddress;

    // Variable holds the full address at last position marked on map
    public String fullAddress;

    // Variable holds current reverse geocoded street name
    public String streetName;

    /**
     * At most one marker exists: every placement removes the previous one before adding a new one.
     */
    public Marker marker;

    /**
     * Created in onCreate; requestLastLocation does nothing while this is null.
     */
    public FusedLocationProviderClient fusedLocationClient;
    public LocationManager locationManager;
    /**
     * Non-null once updates have been requested, which is how startLocationUpdates avoids
     * registering a second listener. stopLocationUpdates does not clear it, so updates are not
     * registered again after the first fix.
     */
    public LocationListener locationListener;

    /**
     * Created during activity construction on the main thread, so messages sent from
     * AddressLookupThread are handled there and may touch views.
     */
    public Handler handler = new Handler() {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_UPDATE_ADDRESS_TEXT:
                    // msg.obj is the streetName field at send time, which can be a previous
                    // lookup's value or null if no lookup has succeeded yet.
                    locationText.setText((String) msg.obj);
                    if (marker != null) {
                        marker.setTitle((String) msg.obj);
                        // Hide and show the info window again to refresh its text
                        if (marker.isInfoWindowShown()) {
                            marker.hideInfoWindow();
                            marker.showInfoWindow();
                        }
                    }
                    break;
            }
        }
    };

    public ContactPickerFragment permissionFragment;

    /**
     * Initialize the permission fragment
     */
    private void initPermissionFragment() {
        // Reuses a fragment already registered under the tag, for example after recreation, so a
        // second copy is not added.
        permissionFragment =
                (ContactPickerFragment) getSupportFragmentManager()
                        .findFragmentByTag(ContactPickerFragment.getFragmentTag());
        if (permissionFragment == null) {
            // Added without a container view, so it carries no UI; onStart and the dialogs rely on
            // this field being set before they run.
            permissionFragment = ContactPickerFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(permissionFragment, ContactPickerFragment.getFragmentTag())
                    .commit();
        }
    }

    /**
     * Lat/lng-mode display, called from onMapReady. Places the camera at zoom 18 on the caller's
     * coordinates, drops a single marker and starts an address lookup.
     */
    public final void showSavedLocation() {
        LatLng location = new LatLng(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(location)
                .zoom(18)
                .build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        if (marker != null)
            marker.remove();
        marker = map.addMarker(
                new MarkerOptions().position(location).title("Location")
        );

        // Geocoding blocks, so it runs on its own thread and reports back through handler.
        new AddressLookupThread(location).start();

        // Save marker position
        savedLatitude = map.getCameraPosition().target.latitude;
        savedLongitude = map.getCameraPosition().target.longitude;

        // In lat/lng mode this button is labelled "Open" and calls openInMaps.
        sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called from onMapReady and from every permission-granted path, and returns early while the
     * map is missing or permission is absent. Whichever of those arrives last does the work.
     */
    public final void showLocationOnMap() {
        if (map == null || !PermissionUtils
                .hasPermission(this, PERM_REQ_LOCATION)) {
            return;
        }

        // Turns on the blue-dot layer, which needs the permission checked above.
        map.setMyLocationEnabled(true);
        map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning false lets the map apply its default behaviour of centring on the
                // device position.
                return false;
            }
        });

        map.setOnMyLocationClickListener(new GoogleMap.OnMyLocationClickListener() {
            @Override
            public void onMyLocationClick(Location location) {
                // Do something if on my location click
            }
        });

        // Move button update
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);

        // Three outcomes: device mode with a fix shows the device position; lat/lng mode shows the
        // caller's point; device mode with no fix yet only sets up map controls, and the marker
        // comes later when requestLastLocation or the listener calls back.
        if (!latLngMode && lastLocation != null) {
            // Show current location on map, with LatLng from last location
            LatLng location = new LatLng(lastLocation.getLatitude(),
                    lastLocation.getLongitude());
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(18)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            if (marker != null)
                marker.remove();
            marker = map.addMarker(
                    new MarkerOptions().position(location).title("Location")
            );

            // The address text follows the new marker position rather than waiting for the next
            // camera idle.
            new AddressLookupThread(location).start();

            // Save marker position
            savedLatitude = map.getCameraPosition().target.latitude;
            savedLongitude = map.getCameraPosition().target.longitude;
        } else if (latLngMode){
            // Show the location passed in by the caller
            LatLng location = new LatLng(latitude, longitude);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(location)
                    .zoom(18)
                    .build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

            if (marker != null)
                marker.remove();
            marker = map.addMarker(
                    new MarkerOptions().position(location).title("Location")
            );

            new AddressLookupThread(location).start();

            // Save marker position
            savedLatitude = map.getCameraPosition().target.latitude;
            savedLongitude = map.getCameraPosition().target.longitude;
        }
    }

    /**
     * Get the last location retrieved by the Fused Location Provider
     */
    @SuppressWarnings({"MissingPermission"})
    public final void requestLastLocation() {
        // Guards against a call before onCreate has created the client.
        if (fusedLocationClient == null)
            return;
        // The bar is hidden again only once a location arrives, either here on success or in the
        // location listener.
        showProgressBar();
        // Returns the last known location
        fusedLocationClient.getLastLocation()
                .addOnCompleteListener(this, new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        // A successful task can still carry a null result when the provider has no
                        // cached location, which is treated as a failure.
                        if (task.isSuccessful() && task.getResult() != null) {
                            // Set the map's camera position to the current location of the device.
                            hideLoading();
                            lastLocation = task.getResult();
                            showLocationOnMap();
                        } else {
                            Logger.error(
                                    "getLastLocation:exception: can't get the current location from Location service");
                            // Hidden so nothing can be sent until a fix arrives; the listener
                            // makes it visible again.
                            sendButton.setVisibility(View.INVISIBLE);

                            // Fall back to location updates
                            startLocationUpdates();
                        }
                    }
                });
    }

    /**
     * Fallback source of a single fix from the network provider. It needs locationManager from
     * onCreate and the location permission.
     */
    public final void startLocationUpdates() {
        // Only create one location listener
        if (locationListener != null)
            return;

        // Ensure that we only create a location listener if we have permission to do so.
        if (!PermissionUtils
                .hasPermission(this, PERM_REQ_LOCATION)) {
            return;
        }

        // Handles only the first update: it shows the location, reveals the send button, then
        // removes itself.
        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                hideLoading();
                lastLocation = location;
                showLocationOnMap();

                // At this point we have a location, show send button to prevent user fire the
                // send intent in case the location has not been fetched
                sendButton.setVisibility(View.VISIBLE);

                // We stop the location updates and stay with the first location
                stopLocationUpdates();
            }

            @Override public void onStatusChanged(String s, int i, Bundle bundle) {}

            @Override public void onProviderEnabled(String s) {}

            // Turning network location off while waiting for a fix asks the user to re-enable it.
            @Override public void onProviderDisabled(String s) {
                // Show the setting dialog if provider is disabled
                promptLocationSettings();
            }
        };

        // Request location from the network provider
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                3000, 0.0f, locationListener);
    }

    /**
     * Safe to call when no listener was ever registered.
     */
    public final void stopLocationUpdates() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the display methods run, because showLocationOnMap returns early while map
        // is null.
        map = googleMap;
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveListener(this);
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // Tapping the marker's info window sends the result, the same as the send button
                // in device mode.
                returnLocationResult();
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Toggles the info window by hand; returning true consumes the tap so the map's
                // default marker handling does not also run.
                if (marker.isInfoWindowShown())
                    marker.hideInfoWindow();
                else
                    marker.showInfoWindow();
                return true;
            }
        });

        // In lat/lng mode the fixed point is shown at once; otherwise display depends on
        // permission and a fix, which may still be pending.
        if (latLngMode) {
            showSavedLocation();
        } else {
            showLocationOnMap();
        }
    }

    @Override
    public void onCameraIdle() {
        // In lat/lng mode the point is fixed, so panning changes neither the address nor the saved
        // position.
        if (latLngMode)
            return;

        // Look up the address at the camera target
        new AddressLookupThread(map.getCameraPosition().target).start();

        // Save position
        savedLatitude = map.getCameraPosition().target.latitude;
        savedLongitude = map.getCameraPosition().target.longitude;
    }

    @Override public void onCameraMove() {
        if (latLngMode)
            return;

        // Keep the marker at the center of the view
        if (marker != null) {
            // Moving the marker with the camera target keeps the pin under the view centre while
            // the user pans; nothing is saved if no marker exists yet.
            marker.setPosition(map.getCameraPosition().target);

            // Save the changed marker position
            savedLatitude = map.getCameraPosition().target.latitude;
            savedLongitude = map.getCameraPosition().target.longitude;
        }
    }

    /**
     * One-shot background geocoder for a single point. It writes streetName, fullAddress and
     * lastAddress on its own thread and sends the street name to handler.
     */
    public class AddressLookupThread extends Thread {
        public LatLng latLng;

        public AddressLookupThread(LatLng latLng) {
            this.latLng = latLng;
        }

        @Override
        public void run() {
            Geocoder geocoder = new Geocoder(ShareLocationActivity.this);
            List<Address> addresses = null;
            // Starts empty, so a failed or empty lookup leaves lastAddress as "".
            String address = "";
            try {
                // Asks for at most one result; the call may throw, for example when no geocoding
                // backend can be reached.
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    Address addressObj = addresses.get(0);
                    String thoroughfare = addressObj.getThoroughfare(); // Street name
                    String subThoroughfare = addressObj.getSubThoroughfare(); // Street number
                    if (thoroughfare == null)
                        thoroughfare = "";
                    if (subThoroughfare == null)
                        subThoroughfare = "";
                    // Example: thoroughfare "Main St" and subThoroughfare "12" give "Main St 12";
                    // if both are null the result is a single space.
                    address = thoroughfare + " " + subThoroughfare;
                    // Only the street part goes to the handler for display; the longer string is
                    // kept in fullAddress for the result.
                    streetName = address;
                    String subLocality = addressObj.getSubLocality(); // Division name
                    // Example: subLocality "Downtown" turns "Main St 12" into "Main St 12 Downtown
                    // ".
                    if (subLocality != null)
                        address += " " + subLocality + " ";
                    // Check if there is a fine detailed address line provided
                    if (addressObj.getMaxAddressLineIndex() > 0)
                        address += addressObj.getAddressLine(0) + " ";
                    else address += addressObj.getLocality() + " ";
                    fullAddress = address;
                }
            } catch (Exception e) {
                // Exceptions are only printed; the handler message below is still sent with
                // whatever streetName already holds.
                e.printStackTrace();
            }

            Message msg = new Message();
            msg.what = HANDLER_UPDATE_ADDRESS_TEXT;
            // Sends the field, not the local address, so the label shows the street part only.
            msg.obj = streetName;
            handler.sendMessage(msg);

            // Assigned after the message is sent, so on failure it becomes "" while the label
            // keeps the earlier street name.
            lastAddress = address;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onStart, which calls requestPermission on this fragment.
        initPermissionFragment();
        setContentView(com.welsanor.messaging.R.layout.activity_share_location);

        locationText = (TextView) findViewById(com.welsanor.messaging.R.id.tvLocation);
        progressBar = (ProgressBar) findViewById(com.welsanor.messaging.R.id.pbLoadingMap);
        // Hidden until requestLastLocation starts waiting for a fix.
        progressBar.setVisibility(View.GONE);

        sendButton = (Button) findViewById(com.welsanor.messaging.R.id.btnSendOpenLocation);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                handleSendClick();
            }
        });

        backButton = (ImageView) findViewById(R.id.ivBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        // Lat/lng mode requires both "latitude" and "longitude" extras as numeric strings; a
        // missing one makes parseDouble throw.
        latLngMode = intent.getBooleanExtra("is_lat_lng", false);
        if (latLngMode){
            latitude = Double.parseDouble(intent.getStringExtra("latitude"));
            longitude = Double.parseDouble(intent.getStringExtra("longitude"));
            sendButton.setText("Open");
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(com.welsanor.messaging.R.id.map);
        // The map arrives later through onMapReady; until then map is null and the display methods
        // return early or are not reached.
        mapFragment.getMapAsync(this);

        fusedLocationClient = LocationServicesApi.createClient(this);

        // Used for the fallback network updates and for the provider-enabled checks.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Button press handler
     */
    public final void handleSendClick() {
        // In lat/lng mode the button opens the point externally and returns nothing to the caller.
        if (latLngMode){
            openInMaps();
            return;
        }
        returnLocationResult();
    }

    /**
     * Result list order is latitude, longitude, full address. Coordinates default to "0.0" if
     * never saved, and the address entry is null if no lookup has succeeded.
     */
    public final void returnLocationResult() {
        Intent returnIntent = new Intent();

        // Appends to the field list instead of a new one, so entries from this single call make up
        // the result before finish.
        resultValues.add(String.valueOf(savedLatitude));
        resultValues.add(String.valueOf(savedLongitude));
        resultValues.add(fullAddress);

        returnIntent.putStringArrayListExtra(SHARE_LOCATION_RESULT_KEY, resultValues);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    public final void openInMaps() {
        // Builds a web map search URL from the raw coordinates; for example 48.85 and 2.35 give
        // query=48.85,2.35 with zoom 18.
        Uri gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + latitude + "," + longitude + "&zoom=18");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        startActivity(mapIntent);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Lat/lng mode needs no device location, so no permission is requested.
        if (latLngMode){
            return;
        }
        // The wrapped callback has three outcomes: a plain denial, a permanent denial, or a grant.
        permissionFragment.requestPermission(
                PERM_REQ_LOCATION, PermissionRequester.tellingDeniedForever(this, PERM_REQ_LOCATION,
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onPermissionDenied() {
                        // Hidden so nothing is sent while permission is missing.
                        sendButton.setVisibility(View.INVISIBLE);

                        // Using permission fragment permission system show permission dialog here
                        showPermissionDialog();
                    }

                    @Override
                    public void onPermissionDeniedForever() {
                        // Using alert dialog compat show get permission dialog here
                        showActivityDialog(getString(R.string.share_location_needs_permission),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog,
                                                                  int which) {
                                        // A package URI opens this app's own details screen; on
                                        // return onActivityResult asks for the permission again.
                                        Uri uri = Uri
                                                .parse("package:" + getPackageName());
                                        Intent get_permission =
                                                new Intent(
                                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        uri);
                                        startActivityForResult(get_permission,
                                                SHARE_PERMISSION_REQUEST_FRAGMENT);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int id) {
                                        // Cancel on the permanent-denial dialog closes the
                                        // activity without a result.
                                        finish();
                                    }
                                });
                    }

                    @Override
                    public void onPermissionGranted() {
                        // Both calls are needed: requestLastLocation fetches a fix asynchronously,
                        // while showLocationOnMap enables the map controls now or does nothing if
                        // the map is not ready yet.
                        requestLastLocation();
                        showLocationOnMap();
                        sendButton.setVisibility(View.VISIBLE);
                    }
                }));
    }

    /**
     * OK asks for the permission again and a further denial reopens this dialog, so the user stays
     * in the loop until they grant it or press Cancel, which finishes the activity.
     */
    public final void showPermissionDialog() {
        showActivityDialog(getString(R.string.share_location_needs_permission),
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        permissionFragment.requestPermission(PERM_REQ_LOCATION,
                                new TransferTabListener.TransferTabCallback() {
                                    // Using permission fragment permission system
                                    @Override
                                    public void onPermissionDenied() {
                                        // Permission denied, ask again
                                        sendButton.setVisibility(View.INVISIBLE);

                                        showPermissionDialog();  // Recursive call
                                    }

                                    @Override
                                    public void onPermissionGranted() {
                                        requestLastLocation();
                                        // Permission granted, show user position on map
                                        showLocationOnMap();
                                        sendButton.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }

    /**
     * Check if network location is on, prompt the settings to turn on if not
     */
    public final void promptLocationSettings() {
        // Nothing is shown when the network provider is already on.
        if (!isNetworkProviderEnabled()) {
            sendButton.setVisibility(View.INVISIBLE);

            showActivityDialog(
                    getString(R.string.share_location_needs_location_mode_on),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Set Location Settings on
                            Intent intent =
                                    new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            startActivityForResult(intent, GPS_PERMISSION_REQUEST);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // Do nothing, close the activity and return to caller
                            finish();
                        }
                    });
        }
    }

    /**
     * Display an activity dialog
     *
     * @param message          Message
     * @param positiveListener Click listener
     * @param negativeListener Click listener
     */
    private void showActivityDialog(String message,
                                    final DialogInterface.OnClickListener positiveListener,
                                    final DialogInterface.OnClickListener negativeListener) {
        // Both buttons are always set, and the dialog cannot be dismissed by back or an outside
        // tap, so one of the two listeners always decides what happens next.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, positiveListener)
                .setNegativeButton(R.string.cancel, negativeListener);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SHARE_PERMISSION_REQUEST_FRAGMENT) {
            // Returning from app settings triggers one more request; a denial this time closes the
            // activity.
            permissionFragment.requestPermission(PERM_REQ_LOCATION,
                    new TransferTabListener.TransferTabCallback() {
                        // Using permission fragment permission system
                        @Override
                        public void onPermissionDenied() {
                            // Permission is deny, close the activity
                            finish();
                        }

                        @Override
                        public void onPermissionGranted() {
                            requestLastLocation();
                            // Permission granted, show user position on map
                            showLocationOnMap();
                            sendButton.setVisibility(View.VISIBLE);
                        }
                    });
        } else if (requestCode == GPS_PERMISSION_REQUEST) {
            // We either got out from location enabled (LOCATION_SOURCE_SETTINGS) or returned
            // from settings without enable location. Anyway we simply deny and close the activity
            if (!isNetworkProviderEnabled()) {
                finish();
            }
        }
    }

    /**
     * Shared check for promptLocationSettings and the return from location settings; only the
     * network provider is considered.
     */
    public boolean isNetworkProviderEnabled() {
        return locationManager.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER);
    }

    public final void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void hideLoading() {
        progressBar.setVisibility(View.GONE);
    }
}

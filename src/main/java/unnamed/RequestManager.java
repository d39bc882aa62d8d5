/*
 * Lazily creates one manager, bound to the application context, whose Volley queue every caller
 * shares. add and its two aliases only put a request on the queue; Volley's own threads run it and
 * deliver the result. The app token and the server address live in the default shared preferences
 * and are read afresh on each get, so the next getAppToken or getAddress sees a value that
 * setAppToken or setHttpsAddress has written. getAddress turns the stored address into a usable
 * base URL.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley queue and the address of the server's HTTPS API. The address and
 * the app token are kept in the default preferences, so they survive a restart.
 */
public class RequestManager {

    private static final String PREF_HTTPS_ADDRESS = "com.welsanor.frsiplibrary.network.RequestManager.HTTPS_ADDRESS";
    private static final String PREF_APP_TOKEN = "com.welsanor.frsiplibrary.network.RequestManager.APP_TOKEN";
    /**
     * Guarded by the synchronized getInstance; once the manager is built, the contexts passed in
     * later are ignored.
     */
    private static RequestManager instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized RequestManager getInstance(Context context) {
        if (instance == null) {
            // Kept as the application context, so the singleton never holds on to an activity.
            instance = new RequestManager(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public <T> Request<T> add(Request<T> request) {
        return requestQueue.add(request);
    }

    public <T> Request<T> addRequest(Request<T> request) {
        return add(request);
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return add(request);
    }

    /**
     * Drops the queue's cached responses, so nothing of a signed-out user is served again.
     */
    public void clearCache() {
        requestQueue.getCache().clear();
    }

    /**
     * The token the server gave this app, sent as X-frSIP-App-Token; "" when none is stored.
     */
    public String getAppToken() {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_APP_TOKEN, "");
    }

    public void setAppToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_APP_TOKEN, token).apply();
    }

    /**
     * Drops every request still queued or running.
     */
    public void cancelAllRequests() {
        // A predicate that matches every request, so none is spared, whether or not it has a tag.
        requestQueue.cancelAll(request -> true);
    }

    /**
     * App name and version, e.g. "frSIP Mobile/1.0 (Android 15; Pixel)".
     */
    public static String getUserAgent(Context context) {
        Context app = context.getApplicationContext();
        String product = AppSettings.getAppName(app);
        String version;
        try {
            version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            version = "0";
        }
        return product + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static void setHttpsAddress(Context context, String address) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_HTTPS_ADDRESS, address).apply();
    }

    public static String getHttpsAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_HTTPS_ADDRESS, "");
    }

    /**
     * Base URL of the HTTPS API, ending in "/". An address that already names its scheme
     * ("http://host:port") is kept as is; a bare host gets "https://".
     */
    public static String getAddress(Context context) {
        String address = getHttpsAddress(context);
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            address = "https://" + address;
        }
        return address.endsWith("/") ? address : address + "/";
    }
}

/*
 * Builds and runs the app's Volley calls to the server and turns every answer into a JSONObject. A
 * request is made either from a method and a full URL, or from an FrsipAction, whose HTTP method
 * comes from setActionFlag and whose URL comes from buildUrl (base address, the action's path from
 * getPath and, for GET, an encoded query string). While sending, Volley asks getHeaders, getParams
 * and getBodyContentType, then calls parseNetworkResponse on its worker thread and deliverResponse
 * to hand the parsed object to the listener. ResponseListener and ErrorHandler are ready-made
 * listeners keyed by an action, and ErrorHandler also reports a refused app token to the
 * Application.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppSettings;
import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Volley request to the server's HTTPS API: form-encoded POST parameters, the app's headers
 * (user agent, app token, client timestamp) and a JSON object response.
 */
public class FrsipRequest extends Request<JSONObject> {

    /**
     * Each constant needs a case in getPath, or buildUrl throws IllegalArgumentException when a
     * request for it is built; setActionFlag sends every constant except the two Get ones as POST.
     */
    public enum FrsipAction {
        ChangePassword,
        ForgotPassword,
        GetSpeedDial,
        GetGlobalSpeedDial,
        UpdateSpeedDial
    }

    /**
     * ErrorHandler calls TokenExpiredListener only when the Application object itself implements
     * it.
     */
    public interface Callbacks {
        /**
         * Told when the server refuses the app token (HTTP 401).
         */
        interface TokenExpiredListener {
            void onTokenExpired();
        }
    }

    protected final Context context;
    protected final RequestManager requestManager;
    /**
     * Extra headers, which may stay null; getHeaders copies them first, so a key that is also set
     * there, such as User-Agent, is overwritten.
     */
    protected Map<String, String> headers;
    /**
     * Form fields of the body; null is allowed (RestClient passes null), and Volley then sends no
     * body.
     */
    protected Map<String, String> postParams;
    /**
     * null is allowed; deliverResponse then drops the result.
     */
    private final Response.Listener<JSONObject> listener;

    public FrsipRequest(RequestManager requestManager, int method, String url, Map<String, String> params,
                        Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.requestManager = requestManager;
        this.context = requestManager.getContext();
        this.postParams = params;
        this.listener = listener;
    }

    public FrsipRequest(RequestManager requestManager, FrsipAction action, Map<String, String> params,
                        Map<String, String> urlParams, Response.Listener<JSONObject> listener,
                        Response.ErrorListener errorListener) {
        // setActionFlag runs here with logging on, so each action request logs its request line
        // once; buildUrl calls it again with logging off. The params go only into the body, while
        // buildUrl builds the query from urlParams.
        this(requestManager, setActionFlag(action, true),
                buildUrl(requestManager.getContext(), action, params, urlParams), params, listener, errorListener);
    }

    /**
     * Root of the API, e.g. "https://pbx.example/".
     */
    public static String getBaseUrl(Context context) {
        return RequestManager.getAddress(context);
    }

    public static String getServerUrl(Context context) {
        return getBaseUrl(context);
    }

    public static String getActionName(FrsipAction action) {
        return action.name();
    }

    /**
     * Returns the Volley method of the action (1 POST, 0 GET) and, when logRequest is true, logs
     * the request line.
     */
    public static int setActionFlag(FrsipAction action, boolean logRequest) {
        int method;
        // Only GetSpeedDial and GetGlobalSpeedDial are GET; ChangePassword, ForgotPassword,
        // UpdateSpeedDial and any new constant fall through to POST.
        switch (action) {
            case GetSpeedDial:
            case GetGlobalSpeedDial:
                method = Method.GET;
                break;
            default:
                method = Method.POST;
                break;
        }
        if (logRequest) {
            // For ChangePassword this logs "********* Request: ChangePassword (POST) *********".
            Logger.debug("********* Request: " + getActionName(action) + " " + (method == Method.POST ? "(POST)" : "(GET)") + " *********");
        }
        return method;
    }

    private static String getPath(FrsipAction action) {
        // The path is appended straight to the base address, so that address has to end with "/".
        switch (action) {
            case ChangePassword:
                return "put/user/password";
            case ForgotPassword:
                return "post/user/forgotpassword";
            case GetSpeedDial:
                return "get/speeddial/personal";
            case GetGlobalSpeedDial:
                return "get/speeddial/global";
            case UpdateSpeedDial:
                return "put/speeddial/personal";
            default:
                throw new IllegalArgumentException(String.valueOf(action));
        }
    }

    /**
     * Base URL plus the action's path. For a GET action the urlParams become the query string,
     * URL-encoded, in the map's order.
     */
    public static String buildUrl(Context context, FrsipAction action, Map<String, String> params, Map<String, String> urlParams) {
        StringBuilder url = new StringBuilder(getBaseUrl(context)).append(getPath(action));
        // POST actions ignore urlParams even when they are given; their data travel only in the
        // body.
        if (setActionFlag(action, false) == Method.GET && urlParams != null) {
            char separator = '?';
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                // Key and value are encoded separately, so an "&" or "=" inside them can't split a
                // pair; a null value gives "key=".
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        Logger.debug("Url: " + url);
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call, so the fixed headers below always win over same-named
        // entries in headers.
        HashMap<String, String> map = new HashMap<>();
        if (headers != null) {
            map.putAll(headers);
        }
        map.put("Content-Type", "application/x-www-form-urlencoded");
        map.put("User-Agent", RequestManager.getUserAgent(context));
        map.put("X-frSIP-App-Token", requestManager.getAppToken());
        // Whole seconds, because integer division drops the milliseconds: 12345999 ms gives
        // "12345".
        map.put("X-Client-Timestamp", "" + AppSettings.getCurrentTimeMillis() / 1000);
        return map;
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        // Volley form-encodes these pairs into the body of POST and PUT requests.
        return postParams;
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded with the charset named in the Content-Type header, or UTF-8 when it names
            // none.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // A blank body becomes an empty object, so callers that read "success" with optBoolean
            // get false instead of an error; a body that is not a JSON object, such as an array or
            // HTML, throws JSONException.
            return Response.success(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            // Volley passes this ParseError to the error listener, not to the response listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Logs the response of an action; subclasses read it.
     */
    public static class ResponseListener implements Response.Listener<JSONObject> {
        protected final FrsipAction action;

        public ResponseListener(FrsipAction action) {
            this.action = action;
        }

        @Override
        public void onResponse(JSONObject response) {
            // A subclass that overrides this keeps the log line only by calling super.
            Logger.debug(getActionName(action) + " response: " + response);
        }
    }

    /**
     * Logs a failed action, tells the application when the server refused the app token, then
     * hands the error to the backup listener, if any.
     */
    public static class ErrorHandler implements Response.ErrorListener {
        protected final RequestManager requestManager;
        protected final FrsipAction action;
        private final Response.ErrorListener backupListener;

        public ErrorHandler(RequestManager requestManager, FrsipAction action, Response.ErrorListener backupListener) {
            this.requestManager = requestManager;
            this.action = action;
            this.backupListener = backupListener;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            // Because this method is final, subclasses change the behaviour by overriding onError,
            // and every error still goes through it.
            onError(error);
        }

        public void onError(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            // The status is null when no response arrived, for example after a timeout or with no
            // connection.
            Logger.error("%s failed, status code: %s, %s", getActionName(action),
                    response != null ? Integer.valueOf(response.statusCode) : null, error.toString());
            // The application context is checked, so only the Application class can take the token
            // callback, not an Activity.
            Context app = requestManager.getContext().getApplicationContext();
            // Only an HTTP 401 that came with a response counts as a refused token; other codes
            // are just logged.
            if (response != null && response.statusCode == 401 && app instanceof Callbacks.TokenExpiredListener) {
                ((Callbacks.TokenExpiredListener) app).onTokenExpired();
            }
            // Runs after the token callback, for every error including 401.
            if (backupListener != null) {
                backupListener.onErrorResponse(error);
            }
        }
    }
}

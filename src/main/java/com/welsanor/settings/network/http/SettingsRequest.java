/*
 * Builds and queues every numbering-plan request: the action picks the HTTP method and the path,
 * send wraps the caller's callback in a listener and an error handler, and RequestManager runs the
 * request. A response reaches the caller only when its "success" flag is true. Every other
 * outcome, whether a false flag, a body the caller cannot parse, or a network error, arrives as
 * onFailure. The Api classes call one of the two send overloads, using the ResultCallback one when
 * only success matters. ErrorHandler tells the application about 401 answers before the caller's
 * callback runs.
 */
package com.welsanor.settings.network.http;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Volley request to the server's numbering-plan API (number statuses, time slots, today's
 * schedule, overrides and call forwarding). The params map goes out as form-encoded POST
 * parameters; the urlParams map goes in the query string. Headers and the JSON response are
 * FrsipRequest's.
 */
public class SettingsRequest extends FrsipRequest {

    /**
     * Adding a value needs a case in getPath, or building its request throws. getMethod sends it
     * as a POST unless it is listed there.
     */
    public enum SettingsAction {
        GetStatusAndTimeSlot,
        MatchTimeSlotAndStatus,
        SaveStatus,
        UpdateStatus,
        DeleteStatus,
        SaveTimeSlot,
        UpdateTimeSlot,
        DeleteTimeSlot,
        SaveTimeSlotPriorities,
        GetSchedules,
        SetOverride,
        CancelOverride,
        RemoveOverride,
        EnableStatus,
        DisableStatus,
        SetCallForward,
        GetCallForward,
        GetCallForwardNumber,
        GetUserSettings,
        UpdateUserSettings,
        GetHealthCarePresence,
        SetHealthCarePresence
    }

    /**
     * Kept for getAction; the listener and error handler hold their own copies for logging.
     */
    private final SettingsAction action;

    public SettingsRequest(RequestManager requestManager, SettingsAction action, Map<String, String> params,
                           Map<String, String> urlParams, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
        // The method and URL come from static helpers because super() must run before any field is
        // set. An action without a path throws here, before the request exists.
        super(requestManager, getMethod(action), getUrl(requestManager.getContext(), action, urlParams), params,
                listener, errorListener);
        this.action = action;
        // getMethod() here is the Volley request's own method, already set by the superclass.
        Logger.debug("********* Request: " + action.name() + " " + (getMethod() == Method.POST ? "(POST)" : "(GET)") + " *********");
    }

    public SettingsAction getAction() {
        return action;
    }

    /**
     * Reads are GETs, every change is a POST.
     */
    public static int getMethod(SettingsAction action) {
        // Six read actions are GETs, and the default branch makes every other action a POST,
        // including any new one. The verb at the start of a path, such as "delete/", does not
        // change the method.
        switch (action) {
            case GetStatusAndTimeSlot:
            case GetSchedules:
            case GetCallForward:
            case GetCallForwardNumber:
            case GetUserSettings:
            case GetHealthCarePresence:
                return Method.GET;
            default:
                return Method.POST;
        }
    }

    public static String getPath(SettingsAction action) {
        switch (action) {
            case GetStatusAndTimeSlot:
                return "get/settings/status_timeslot";
            case MatchTimeSlotAndStatus:
                return "put/settings/timeslot/status";
            case SaveStatus:
                return "post/settings/status";
            case UpdateStatus:
                return "put/settings/status";
            case DeleteStatus:
                return "delete/settings/status";
            case SaveTimeSlot:
                return "post/settings/timeslot";
            case UpdateTimeSlot:
                return "put/settings/timeslot";
            case DeleteTimeSlot:
                return "delete/settings/timeslot";
            case SaveTimeSlotPriorities:
                return "put/settings/timeslot/priority";
            case GetSchedules:
                return "get/settings/schedule";
            case SetOverride:
                return "post/settings/override";
            case CancelOverride:
                return "put/settings/override/cancel";
            case RemoveOverride:
                return "delete/settings/override";
            case EnableStatus:
                return "put/settings/status/enable";
            case DisableStatus:
                return "put/settings/status/disable";
            case SetCallForward:
                return "put/settings/callforward";
            case GetCallForward:
                return "get/settings/callforward";
            case GetCallForwardNumber:
                return "get/settings/callforward/number";
            case GetUserSettings:
                return "get/settings/user";
            case UpdateUserSettings:
                return "put/settings/user";
            case GetHealthCarePresence:
                return "get/settings/healthcare/presence";
            case SetHealthCarePresence:
                return "put/settings/healthcare/presence";
            default:
                // Reached only by an action that has no case above.
                throw new IllegalArgumentException(String.valueOf(action));
        }
    }

    /**
     * Base URL plus the action's path, with urlParams as the URL-encoded query string in the map's
     * order.
     */
    public static String getUrl(Context context, SettingsAction action, Map<String, String> urlParams) {
        // The path is appended to the base URL as it is, with no separator added. For GetSchedules
        // with start=100 and end=200, the result is the base URL followed by
        // "get/settings/schedule?start=100&end=200".
        Uri.Builder builder = Uri.parse(FrsipRequest.getBaseUrl(context) + getPath(action)).buildUpon();
        // A null map gives a URL with no query string.
        if (urlParams != null) {
            for (Map.Entry<String, String> entry : urlParams.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        String url = builder.build().toString();
        Logger.debug("Url: " + url);
        return url;
    }

    /**
     * Told the outcome of a request whose response carries only the "success" flag.
     */
    public interface ResultCallback {
        void onSuccess();

        /**
         * @param forbidden true when the server answered 403
         */
        void onFailure(boolean forbidden, String errorMsg);
    }

    /**
     * Told the body of a successful response, or why there is none.
     */
    public interface ResponseCallback {
        void onResponse(JSONObject response) throws JSONException;

        void onFailure(boolean forbidden, String errorMsg);
    }

    /**
     * Sends the action and tells the callback the response once its "success" flag is true. A
     * false flag reports the server's "error" text; a body that does not parse reports the parse
     * error; a failed request reports whether it was refused with 403.
     */
    public static void send(Context context, SettingsAction action, Map<String, String> params,
                            Map<String, String> urlParams, final ResponseCallback callback) {
        RequestManager requestManager = RequestManager.getInstance(context);
        // The listener works in two stages: the parent logs the body, then the success flag
        // decides which callback method runs.
        ResponseListener listener = new ResponseListener(action) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                // A missing flag counts as false. The failure text is the server's "error" value,
                // or "success != true" when there is none. forbidden is false because the HTTP
                // exchange itself worked.
                if (!response.optBoolean("success", false)) {
                    callback.onFailure(false, response.optString("error", "success != true"));
                    return;
                }
                try {
                    callback.onResponse(response);
                } catch (JSONException e) {
                    callback.onFailure(false, String.valueOf(e.getMessage()));
                }
            }
        };
        ErrorHandler errorHandler = new ErrorHandler(context, requestManager, action) {
            @Override
            public void onError(VolleyError error) {
                // super.onError logs the failure and, on a 401, tells the application before the
                // caller hears of it.
                super.onError(error);
                // The message falls back to the error's toString when Volley gave none, so
                // errorMsg is never null here.
                callback.onFailure(isForbidden(error), error.getMessage() != null ? error.getMessage() : String.valueOf(error));
            }
        };
        // Nothing is sent until RequestManager takes the request; both callbacks arrive later,
        // through Volley.
        requestManager.addRequest(new SettingsRequest(requestManager, action, params, urlParams, listener, errorHandler));
    }

    /**
     * send() for actions whose response carries nothing but the "success" flag.
     */
    public static void send(Context context, SettingsAction action, Map<String, String> params,
                            final ResultCallback callback) {
        // Query parameters are never passed here, and the body of a successful response is
        // ignored.
        send(context, action, params, null, new ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess();
            }

            @Override
            public void onFailure(boolean forbidden, String errorMsg) {
                callback.onFailure(forbidden, errorMsg);
            }
        });
    }

    public static boolean isForbidden(VolleyError error) {
        // This is null-safe: an error without a network response, such as a timeout, is not
        // forbidden. Only status 403 counts, not 401.
        return error != null && error.networkResponse != null && error.networkResponse.statusCode == 403;
    }

    /**
     * Logs the response of an action; subclasses read it.
     */
    public static class ResponseListener implements Response.Listener<JSONObject> {
        protected final SettingsAction action;

        public ResponseListener(SettingsAction action) {
            this.action = action;
        }

        @Override
        public void onResponse(JSONObject response) {
            Logger.debug(action.name() + " response: " + response);
        }
    }

    /**
     * Logs a failed action and tells the application when the server refused the app token (HTTP
     * 401); subclasses tell their caller.
     */
    public static class ErrorHandler implements Response.ErrorListener {
        protected final Context context;
        protected final RequestManager requestManager;
        protected final SettingsAction action;

        public ErrorHandler(Context context, RequestManager requestManager, SettingsAction action) {
            this.context = context;
            this.requestManager = requestManager;
            this.action = action;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            onError(error);
        }

        public void onError(VolleyError error) {
            NetworkResponse response = error != null ? error.networkResponse : null;
            Logger.error("%s failed, status code: %s, %s", action.name(),
                    response != null ? Integer.valueOf(response.statusCode) : null, String.valueOf(error));
            // The application object is taken from the RequestManager's context, not from the
            // context field.
            Context app = requestManager.getContext().getApplicationContext();
            // Only a 401 reaches the application; a 403 is left to the caller as forbidden, and
            // other codes are only logged.
            if (response != null && response.statusCode == 401 && app instanceof Callbacks.TokenExpiredListener) {
                ((Callbacks.TokenExpiredListener) app).onTokenExpired();
            }
        }
    }
}

/*
 * Turns a ConferenceAction into the HTTP method, path and full URL before FrsipRequest's
 * constructor runs, which is why these are static helpers. getMethod decides both where params go
 * and whether they become the body, and getPath maps each action to its relative path. The nested
 * ResponseListener and ErrorListener log each outcome and are subclassed by the loaders and the
 * controller.
 */
package com.welsanor.meetMe.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import org.json.JSONObject;

import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Volley request to the server's meet-me conference API. For GET actions the params (and the
 * urlParams) go into the query string; for the others the params are the form-encoded POST body and
 * the urlParams the query string. Headers and the JSON response are FrsipRequest's.
 */
public class ConferenceRequest extends FrsipRequest {

    public enum ConferenceAction {
        GetGroupsList,
        GetConferenceList,
        GetParticipants,
        CreateConference,
        AddParticipant,
        RemoveParticipant,
        StartRecording,
        StopRecording,
        LockConference,
        MuteParticipant,
        MuteAll,
        UnmuteAll
    }

    private final ConferenceAction action;

    public ConferenceRequest(RequestManager requestManager, ConferenceAction action, Map<String, String> params,
                             Map<String, String> urlParams, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        // The helpers are static because they run before super(). For GET the body is null, since
        // params have already gone into the URL.
        super(requestManager, getMethod(action), getUrl(requestManager.getContext(), action, params, urlParams),
                getMethod(action) == Method.GET ? null : params, listener, errorListener);
        this.action = action;
        // getMethod() here is the request's own method, read after super has set it.
        Logger.debug("********* Request: " + action.name() + " " + (getMethod() == Method.POST ? "(POST)" : "(GET)") + " *********");
    }

    public ConferenceAction getAction() {
        return action;
    }

    /**
     * The lists are read with GET; every action that changes a conference is a POST.
     */
    public static int getMethod(ConferenceAction action) {
        // Any action not listed is sent as POST by default, including one later added to the enum.
        switch (action) {
            case GetGroupsList:
            case GetConferenceList:
            case GetParticipants:
                return Method.GET;
            default:
                return Method.POST;
        }
    }

    /**
     * Prefixes such as delete or put do not change the HTTP method, which comes only from
     * getMethod. An enum value without a case throws IllegalArgumentException while the request is
     * being built.
     */
    public static String getPath(ConferenceAction action) {
        switch (action) {
            case GetGroupsList:
                return "get/meetme/groups";
            case GetConferenceList:
                return "get/meetme/list";
            case GetParticipants:
                return "get/meetme/participants";
            case CreateConference:
                return "post/meetme/conference";
            case AddParticipant:
                return "post/meetme/participant";
            case RemoveParticipant:
                return "delete/meetme/participant";
            case StartRecording:
                return "post/meetme/recording/start";
            case StopRecording:
                return "post/meetme/recording/stop";
            case LockConference:
                return "put/meetme/lock";
            case MuteParticipant:
                return "put/meetme/participant/mute";
            case MuteAll:
                return "put/meetme/muteall";
            case UnmuteAll:
                return "put/meetme/unmuteall";
            default:
                throw new IllegalArgumentException(String.valueOf(action));
        }
    }

    /**
     * Base URL plus the action's path and the URL-encoded query string, in the maps' order.
     */
    public static String getUrl(Context context, ConferenceAction action, Map<String, String> params, Map<String, String> urlParams) {
        // Plain concatenation: no separator is added between the base URL and the path.
        Uri.Builder builder = Uri.parse(FrsipRequest.getBaseUrl(context) + getPath(action)).buildUpon();
        // Params go into the query only for GET; for POST they are left to the body.
        if (getMethod(action) == Method.GET && params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // appendQueryParameter encodes key and value, so a value "a b" is sent as a%20b.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        // urlParams are added for every method, after the params, so a key in both maps appears
        // twice.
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
     * Logs the response of an action; subclasses read it.
     */
    public static class ResponseListener implements Response.Listener<JSONObject> {
        protected final ConferenceAction action;

        public ResponseListener(ConferenceAction action) {
            this.action = action;
        }

        @Override
        public void onResponse(JSONObject response) {
            Logger.debug(action.name() + " response: " + response);
        }
    }

    /**
     * Logs a failed action and tells the application when the server refused the app token;
     * subclasses pass the failure on.
     */
    public static class ErrorListener implements Response.ErrorListener {
        protected final Context context;
        protected final RequestManager requestManager;
        protected final ConferenceAction action;

        public ErrorListener(Context context, RequestManager requestManager, ConferenceAction action) {
            this.context = context;
            this.requestManager = requestManager;
            this.action = action;
        }

        /**
         * This method is final, so subclasses hook in through onError instead. The shown
         * subclasses call super first, so the logging and the token check still run.
         */
        @Override
        public final void onErrorResponse(VolleyError error) {
            onError(error);
        }

        public void onError(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            Logger.error("%s failed, status code: %s, %s", action.name(),
                    response != null ? Integer.valueOf(response.statusCode) : null, error.toString());
            Context app = context.getApplicationContext();
            // Only a 401 with a network response triggers onTokenExpired, and only when the
            // Application implements Callbacks.TokenExpiredListener. Every other error is just
            // logged here.
            if (response != null && response.statusCode == 401 && app instanceof Callbacks.TokenExpiredListener) {
                ((Callbacks.TokenExpiredListener) app).onTokenExpired();
            }
        }
    }
}

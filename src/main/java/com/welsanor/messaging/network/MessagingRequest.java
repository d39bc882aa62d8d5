/*
 * Builds requests for the chat actions of the HTTPS API. Each MessagingAction maps to a Volley
 * method in prepareAction and to a path in getPath. buildUrl joins the base URL, the path and the
 * encoded query, and the constructor hands the result to FrsipRequest. ResponseListener and
 * ErrorListener log every outcome, and ErrorListener reports a 401 to an application that
 * implements Callbacks.TokenExpiredListener; callers subclass the listeners to read results.
 * getRequestUrl gives the same address with everything in the query, for fetching outside Volley.
 */
package com.welsanor.messaging.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Request to the chat part of the server's HTTPS API. The params go in the form-encoded body (in
 * the query string of a GET); the keys, which name what the action works on, always go in the query
 * string.
 */
public class MessagingRequest extends FrsipRequest {

    public enum MessagingAction {
        AttachmentDownload,
        AttachmentUpload,
        AvatarUpload,
        GetBlockList,
        GetMessages,
        GetSingleMessagesState,
        GetGroupMessagesState,
        GroupCreate,
        GroupMemberAdd,
        GroupMemberRemove,
        GroupMemberToAdmin,
        GroupNameUpdate,
        PhonebookCreate,
        PhonebookUpdate,
        PhonebookDelete,
        PrepareSMSAccount,
        SendDiagnose
    }

    public MessagingRequest(RequestManager requestManager, MessagingAction action, Map<String, String> params,
                            Map<String, String> keys, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        // prepareAction runs here with logging on, so every constructed request logs its action
        // and method once; buildUrl calls it again without logging.
        super(requestManager, prepareAction(action, true),
                buildUrl(requestManager.getContext(), action, params, keys), params, listener, errorListener);
    }

    /**
     * Returns the Volley method of the action (0 GET, 1 POST) and, when logRequest is true, logs
     * the request line.
     */
    public static int prepareAction(MessagingAction action, boolean logRequest) {
        int method;
        switch (action) {
            // Only these three actions are GETs. Every other action, including those on put and
            // delete paths, is sent as a POST.
            case AttachmentDownload:
            case GetBlockList:
            case GetMessages:
                method = Method.GET;
                break;
            default:
                method = Method.POST;
                break;
        }
        if (logRequest) {
            Logger.debug("********* Request: " + action.name() + " " + (method == Method.POST ? "(POST)" : "(GET)") + " *********");
        }
        return method;
    }

    private static String getPath(MessagingAction action) {
        switch (action) {
            case AttachmentDownload:
                return "get/im/attachment";
            case AttachmentUpload:
                return "post/im/attachment";
            case AvatarUpload:
                return "post/user/avatar";
            case GetBlockList:
                return "get/im/blocklist";
            case GetMessages:
                return "get/im/messages";
            case GetSingleMessagesState:
                return "post/im/message/state/single";
            case GetGroupMessagesState:
                return "post/im/message/state/group";
            case GroupCreate:
                return "post/im/group";
            case GroupMemberAdd:
                return "post/im/group/member";
            case GroupMemberRemove:
                return "delete/im/group/member";
            case GroupMemberToAdmin:
                return "put/im/group/admin";
            case GroupNameUpdate:
                return "put/im/group/name";
            case PhonebookCreate:
                return "post/phonebook";
            case PhonebookUpdate:
                return "put/phonebook";
            case PhonebookDelete:
                return "delete/phonebook";
            case PrepareSMSAccount:
                return "post/im/sms/account";
            case SendDiagnose:
                return "post/diagnose";
            default:
                // Reached only by an action with no case here, which then fails at construction
                // with the action's name.
                throw new IllegalArgumentException(String.valueOf(action));
        }
    }

    /**
     * Base URL plus the action's path, then the keys as the query string, and for a GET action the
     * params after them, URL-encoded in the maps' order.
     */
    public static String buildUrl(Context context, MessagingAction action, Map<String, String> params, Map<String, String> keys) {
        StringBuilder url = new StringBuilder(getBaseUrl(context)).append(getPath(action));
        // The returned separator is '&' once any key was written, or still '?' when keys is null
        // or empty, so the params that follow join correctly.
        char separator = appendQuery(url, '?', keys);
        // For a POST the params stay out of the URL and are passed to FrsipRequest separately. For
        // example, GetMessages with keys {id: "a b"} and params {page: "2"} gives base +
        // "get/im/messages?id=a+b&page=2". GroupCreate with no keys gives base + "post/im/group".
        if (prepareAction(action, false) == Method.GET) {
            appendQuery(url, separator, params);
        }
        Logger.debug("Url: " + url);
        return url.toString();
    }

    /**
     * The URL a connection of its own fetches the action from (such as a file download): every
     * value of both maps in the query string.
     */
    public static String getRequestUrl(Context context, MessagingAction action, Map<String, String> params, Map<String, String> keys) {
        StringBuilder url = new StringBuilder(getBaseUrl(context)).append(getPath(action));
        // The inner call's separator feeds the outer one, so the params always follow the keys,
        // even for POST actions.
        appendQuery(url, appendQuery(url, '?', keys), params);
        return url.toString();
    }

    private static char appendQuery(StringBuilder url, char separator, Map<String, String> values) {
        if (values == null) {
            // A null map appends nothing and passes the separator on unchanged.
            return separator;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return separator;
    }

    private static String encode(String value) {
        try {
            // A null key or value is encoded as an empty string; URLEncoder writes spaces as "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this branch does not occur in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs the response of an action; subclasses read it.
     */
    public static class ResponseListener implements Response.Listener<JSONObject> {
        protected final MessagingAction action;

        public ResponseListener(MessagingAction action) {
            this.action = action;
        }

        @Override
        public void onResponse(JSONObject response) {
            // The whole response JSON goes to the debug log; an override skips this unless it
            // calls super.
            Logger.debug(action.name() + " response: " + response);
        }
    }

    /**
     * Logs a failed action and tells the application when the server refused the app token.
     */
    public static class ErrorListener implements Response.ErrorListener {
        protected final Context context;
        protected final MessagingAction action;

        public ErrorListener(Context context, MessagingAction action) {
            this.context = context;
            this.action = action;
        }

        public ErrorListener(Context context, RequestManager requestManager, MessagingAction action) {
            this(context, action);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Volley calls onErrorResponse, which forwards to onError. Subclasses override onError
            // and can call super to keep the logging and the token check.
            onError(error);
        }

        public void onError(VolleyError error) {
            // A null error, or one without a network response, logs a null status code and skips
            // the token check.
            NetworkResponse response = error != null ? error.networkResponse : null;
            Logger.error("%s failed, status code: %s, %s", action.name(),
                    response != null ? Integer.valueOf(response.statusCode) : null, String.valueOf(error));
            Context app = context.getApplicationContext();
            // Only a 401 with an application class that implements the listener triggers
            // onTokenExpired; other applications get only the log.
            if (response != null && response.statusCode == 401 && app instanceof Callbacks.TokenExpiredListener) {
                ((Callbacks.TokenExpiredListener) app).onTokenExpired();
            }
        }
    }
}

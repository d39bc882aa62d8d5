/*
 * Turns one voicemail action into a Volley request. The action picks the HTTP method through
 * getMethod and the path through getPath. getUrl joins that path to the base URL and the params.
 * Both are computed by static methods, because they are needed in the super call before the
 * instance exists. The action is kept and exposed through getAction.
 */
package com.welsanor.call.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import org.json.JSONObject;

import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Volley request to the server's voicemail API. The body map goes out as form-encoded POST
 * parameters; the params map (user name, voicemail id, greeting type) always goes in the query
 * string, for POST actions too, since most of them send no body. Headers and the JSON response
 * are FrsipRequest's.
 */
public class VoiceMailRequest extends FrsipRequest {

    /**
     * Each value needs a case in getPath, or building its request throws IllegalArgumentException;
     * getMethod sends any value it does not list as POST.
     */
    public enum VoiceMailAction {
        GetVoiceMails,
        ReadVoiceMail,
        DeleteVoiceMail,
        DownloadVoiceMail,
        GetGreetings,
        DeleteGreetings,
        DownloadGreetings
    }

    private final VoiceMailAction action;

    public VoiceMailRequest(RequestManager requestManager, VoiceMailAction action, Map<String, String> body,
                            Map<String, String> params, Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener) {
        // getUrl needs a Context, taken from the request manager; body is handed both to getUrl,
        // which leaves it out of the URL, and to FrsipRequest.
        super(requestManager, getMethod(action), getUrl(requestManager.getContext(), action, body, params), body,
                listener, errorListener);
        this.action = action;
        // This getMethod() is Volley's inherited getter, reading back the method passed to super.
        Logger.debug("********* Request: " + action.name() + " " + (getMethod() == Method.POST ? "(POST)" : "(GET)") + " *********");
    }

    public VoiceMailAction getAction() {
        return action;
    }

    /**
     * The lists and the downloads are read with GET; marking read and deleting are POSTs.
     */
    public static int getMethod(VoiceMailAction action) {
        switch (action) {
            case GetVoiceMails:
            case DownloadVoiceMail:
            case GetGreetings:
            case DownloadGreetings:
                return Method.GET;
            // ReadVoiceMail, DeleteVoiceMail and DeleteGreetings land here, so even the "delete/"
            // paths go out as POST, not HTTP DELETE.
            default:
                return Method.POST;
        }
    }

    public static String getPath(VoiceMailAction action) {
        switch (action) {
            case GetVoiceMails:
                return "get/voicemail/list";
            case ReadVoiceMail:
                return "post/voicemail/read";
            case DeleteVoiceMail:
                return "delete/voicemail/message";
            case DownloadVoiceMail:
                return "get/voicemail/message";
            case GetGreetings:
                return "get/voicemail/greetings";
            case DeleteGreetings:
                return "delete/voicemail/greeting";
            case DownloadGreetings:
                return "get/voicemail/greeting";
            // Reached only by an action with no case above.
            default:
                throw new IllegalArgumentException(String.valueOf(action));
        }
    }

    /**
     * Base URL plus the action's path, with params as the URL-encoded query string in the map's
     * order. The body is not part of the URL.
     */
    public static String getUrl(Context context, VoiceMailAction action, Map<String, String> body, Map<String, String> params) {
        // The paths have no leading slash, so the base URL has to end with one, e.g. a base ending
        // in "/" followed by "get/voicemail/list".
        Uri.Builder builder = Uri.parse(FrsipRequest.getBaseUrl(context) + getPath(action)).buildUpon();
        // With null params the URL is the bare path; appendQueryParameter encodes each key and
        // value, e.g. "a b" becomes "a%20b".
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        String url = builder.build().toString();
        Logger.debug("Url: " + url);
        return url;
    }
}

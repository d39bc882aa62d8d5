/*
 * Sends the chat login as a POST of the username and password through a FrsipRequest. The JSON
 * answer or the Volley error is passed unchanged to the caller's Callback; nothing is parsed or
 * stored here.
 */
package com.welsanor.messaging.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.messaging.common.Messaging;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Signs the user in to the chat service over the HTTPS API. The answer is the chat's start-up
 * information (see Messaging.loadInitInfo), and may hold the conversations with their latest
 * message under "contact".
 */
public final class LoginRequest {

    public interface Callback {
        void onError(VolleyError volleyError);

        void onSuccess(JSONObject jSONObject);
    }

    private LoginRequest() {
    }

    /**
     * Posts the user name and password to "post/im/login" at the server address (the API's
     * address when none is given).
     */
    public static void send(Context context, String username, String password, String address, final Callback callback) {
        RequestManager requestManager = Messaging.getInstance().getRequestManager();
        // The messaging module's own RequestManager is preferred; the context's shared instance is
        // used when it has none.
        if (requestManager == null) {
            requestManager = RequestManager.getInstance(context);
        }
        Map<String, String> params = new HashMap<>();
        // Null credentials are posted as empty strings rather than left out.
        params.put("username", username == null ? "" : username);
        params.put("password", password == null ? "" : password);
        // The URL is always the base URL from FrsipRequest plus the login path.
        String url = FrsipRequest.getBaseUrl(context) + "post/im/login";
        Logger.debug("IM login of %s at %s", username, address);
        FrsipRequest request = new FrsipRequest(requestManager, Request.Method.POST, url, params,
                response -> callback.onSuccess(response),
                error -> callback.onError(error));
        requestManager.add(request);
    }
}

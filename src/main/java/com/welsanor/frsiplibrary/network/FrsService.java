/*
 * Sends a GET request for a SIP account to the given provisioning URL, with any params added to
 * its query. The domain and credentials come back through SipAccountCallback. This request is
 * queued with RequestManager.addRequest, not add.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import java.util.Map;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * The server's provisioning service: hands out the SIP account (domain, user name, password) the
 * app registers with.
 */
public final class FrsService {

    public interface SipAccountCallback {
        void onSuccess(String domain, String sipUsername, String sipPassword);

        void onFailure();
    }

    private FrsService() {
    }

    /**
     * Asks the provisioning URL for the SIP account, with the params (may be null) in the query
     * string. The answer is JSON: {"success": true, "domain", "sip_username", "sip_password"}.
     */
    public static void requestSipAccount(Context context, String provisioningUrl, Map<String, String> params,
                                         final SipAccountCallback callback) {
        Uri.Builder builder = Uri.parse(provisioningUrl).buildUpon();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // appendQueryParameter encodes each key and value. For example, {user: "a b"}
                // added to .../prov gives .../prov?user=a%20b.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        RequestManager requestManager = RequestManager.getInstance(context);
        requestManager.addRequest(new FrsipRequest(requestManager, Request.Method.GET, builder.build().toString(), null,
                response -> {
                    String username = response.optString("sip_username", "");
                    // The account counts only when success is true and a SIP user name is present.
                    // The domain and password may still arrive as empty strings.
                    if (response.optBoolean("success", false) && !username.isEmpty()) {
                        callback.onSuccess(response.optString("domain", ""), username,
                                response.optString("sip_password", ""));
                    } else {
                        Logger.error("SIP account not provisioned: %s", response.optString("error", ""));
                        callback.onFailure();
                    }
                },
                error -> {
                    // String.valueOf formats a null error as "null" instead of calling toString on
                    // it.
                    Logger.error("SIP account request failed: %s", String.valueOf(error));
                    callback.onFailure();
                }));
    }
}

/*
 * Builds a Volley request for the two web login actions. The action picks the URL path and the
 * HTTP method, and the constructor passes both to FrsipRequest. Volley later calls getHeaders and
 * getParams to fill in the form-encoded POST. The companion holds shared static helpers, including
 * a static API token that storeApiToken sets and every later ApproveWebLogin request reads when
 * its headers are built.
 */
package org.linphone.network;

import android.content.Context;

import com.android.volley.Response;
import com.welsanor.frsiplibrary.network.FrsipRequest;

import java.util.HashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONObject;

import unnamed.AppSettings;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;
import unnamed.RequestManager;

/**
 * Purpose: Volley custom request to perform Web Login related API actions.<br></br>
 * <br></br>
 * Constructor
 * @param queue (Request Manager Instance)
 * @param action (Web Login Action )
 * @param params (Post Parameters)
 * @param urlParams (URL Parameters)
 * @param listener (Response Listener)
 * @param errorListener (Error Listener)
 * <br></br>
 */
public final class WebLoginRequest extends FrsipRequest {
    public static final Companion Companion = new Companion();
    /**
     * Shared by all instances and written through Companion.storeApiToken; a null or empty value
     * sends ApproveWebLogin without the API token header.
     */
    public static String apiToken;
    public final WebLoginAction action;

    public enum WebLoginAction {
        GetWebLoginToken,
        ApproveWebLogin
    }

    /**
     * resolveMethod runs twice. The logging call feeds the superclass, and the silent call decides
     * whether params become the POST body, so the banner is logged once per request. The
     * superclass gets a null map, so the body comes only from postParams via getParams.
     */
    public WebLoginRequest(RequestManager queue, WebLoginAction action, Map<String, String> params, Map<String, String> urlParams, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(queue, Companion.resolveMethod(action, true), checkedUrl(queue, action, params, urlParams), (Map) null, listener, errorListener);
        if (Companion.resolveMethod(action, false) == 1) {
            this.postParams = params;
        }
        this.action = action;
    }

    /**
     * Static so the URL can be computed inside the super(...) call, before this instance exists.
     */
    private static final String checkedUrl(RequestManager queue, WebLoginAction webLoginAction, Map<String, String> params, Map<String, String> map) {
        Companion companion = Companion;
        Context context = queue.getContext();
        return companion.buildUrl(context, webLoginAction, params, map);
    }

    /**
     * Built fresh on each call. The app token header is always added, and both token values are
     * masked in the log.
     */
    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        String contentType = "application/x-www-form-urlencoded";
        headers.put("Content-Type", contentType);
        Logger.debug("Header: Content-Type = " + contentType);
        String userAgent = RequestManager.getUserAgent(this.context);
        headers.put("User-Agent", userAgent);
        Logger.debug("User-Agent: " + userAgent);
        // Milliseconds divided by 1000 with truncation, e.g. 1234567 gives "1234".
        String timestamp = "" + (AppSettings.getCurrentTimeMillis() / 1000);
        headers.put("X-Client-Timestamp", timestamp);
        Logger.debug("Header: X-Client-Timestamp = " + timestamp);
        String frsipMobile = this.requestManager.getAppToken();
        headers.put("X-frSIP-App-Token", frsipMobile);
        Logger.debug("Header: X-frSIP-Mobile = ***");
        if (this.action == WebLoginAction.ApproveWebLogin) {
            boolean hasApiToken = true;
            if (apiToken == null || apiToken.length() == 0) {
                hasApiToken = false;
            }
            if (hasApiToken) {
                String token = apiToken;
                Intrinsics.checkNotNull(token);
                headers.put("X-frSIP-API-Token", token);
                Logger.debug("Header: X-frSIP-API-Token = ***");
            } else {
                Logger.warn("Header: X-frSIP-API-Token = n/a");
            }
        }
        return headers;
    }

    /**
     * Copies postParams into a new map; uuid is put afterwards, so it replaces any uuid the caller
     * supplied.
     */
    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> params = new HashMap<>();
        Map<String, String> map = this.postParams;
        if (map != null) {
            for (String name : map.keySet()) {
                params.put(name, this.postParams.get(name));
            }
        }
        // GetWebLoginToken is sent without the device identifier; ApproveWebLogin adds it.
        if (this.action != WebLoginAction.GetWebLoginToken) {
            params.put("uuid", AppSettings.getDeviceIdentifier(this.context));
        }
        return params;
    }

    public static final class Companion {
        public Companion() {
        }

        /**
         * Used only in the request banner; "n/a" covers a value without a case.
         */
        public final String actionName(WebLoginAction webLoginAction) {
            switch (webLoginAction) {
                case GetWebLoginToken:
                    return "GetWebLoginToken";
                case ApproveWebLogin:
                    return "ApproveWebLogin";
                default:
                    return "n/a";
            }
        }

        /**
         * Maps the action to its relative path. Only when the method is GET (0) and params is
         * non-null are params appended as a query string, in map iteration order; e.g. {a=1, b=2}
         * gives path?a=1&b=2.
         */
        public final String buildPath(Context context, WebLoginAction webLoginAction, Map<String, String> params, Map<String, String> urlParams) {
            String path;
            switch (webLoginAction) {
                case GetWebLoginToken:
                    path = "post/api/token/request";
                    break;
                case ApproveWebLogin:
                    path = "post/auth/qr/approve";
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            if (resolveMethod(webLoginAction, false) != 0 || params == null) {
                return path;
            }
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (isFirst) {
                    path = path + "?";
                    isFirst = false;
                } else {
                    path = path + "&";
                }
                path = path + entry.getKey() + "=" + entry.getValue();
            }
            return path;
        }

        public final String buildUrl(Context context, WebLoginAction action, Map<String, String> params, Map<String, String> urlParams) {
            String url = FrsipRequest.getBaseUrl(context) + buildPath(context, action, params, urlParams);
            Logger.debug("Url: " + url);
            return url;
        }

        public final void storeApiToken(String token) {
            WebLoginRequest.apiToken = token;
        }

        /**
         * Returns Volley's method code, 1 for POST and 0 for GET; logRequest only controls the
         * banner, e.g. "********* Request: ApproveWebLogin (POST) *********".
         */
        public final int resolveMethod(WebLoginAction webLoginAction, boolean logRequest) {
            int method;
            switch (webLoginAction) {
                case GetWebLoginToken:
                case ApproveWebLogin:
                    method = 1;
                    break;
                default:
                    method = 0;
                    break;
            }
            if (logRequest) {
                Logger.debug("********* Request: " + actionName(webLoginAction) + " " + (method == 1 ? "(POST)" : "(GET)") + " *********");
            }
            return method;
        }
    }
}

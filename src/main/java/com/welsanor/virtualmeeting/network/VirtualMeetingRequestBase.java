/*
 * Provides the common Volley request for the virtual meeting API. It turns relative action URLs
 * into absolute ones, sends form-encoded bodies with user agent, app token and client timestamp
 * headers, and adds itself to the RequestManager queue on demand. Its listener classes bridge
 * Volley callbacks to coroutines: ContinuationResponseListener resumes its continuation with the
 * value from parseResponse or with a failure. Errors are logged by VirtualMeetingErrorListener
 * before being converted to a VMNetworkException, and one listener object serves as both the
 * success and the error listener.
 */
package com.welsanor.virtualmeeting.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welsanor.frsiplibrary.network.FrsipRequest;
import com.welsanor.virtualmeeting.network.exceptions.VMNetworkException;

import java.util.HashMap;
import java.util.Map;

import kotlin.ResultKt;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import unnamed.Logger;
import com.android.volley.NetworkResponse;
import unnamed.RequestManager;
import kotlin.text.StringsKt;
import unnamed.AppSettings;

public class VirtualMeetingRequestBase extends FrsipRequest {
    /**
     * Shared resolver that the constructor uses to make action URLs absolute.
     */
    public static final UrlResolver urlResolver = new UrlResolver(null);

    public static final String getServerBaseUrl(Context context) {
        return FrsipRequest.getServerUrl(context);
    }

    /**
     * Prefixes relative action URLs with the server base URL.
     */
    public static final class UrlResolver {
        public UrlResolver(DefaultConstructorMarker marker){
            this();
        }

        public UrlResolver(){}

        public static final String resolveUrl(UrlResolver resolver, Context context, String url){
            return resolver.buildFullUrl(context, url);
        }

        public final String buildFullUrl(Context context,String url){
            if(StringsKt.startsWith(url,"http", false))return url;
            return VirtualMeetingRequestBase.getServerBaseUrl(context)+url;
        }
    }

    public VirtualMeetingRequestBase(RequestManager requestManager, int method, String actionUrl, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener){
        // The URL is resolved before the superclass sees it, because the request must be built
        // with an absolute URL. The params are the form-encoded body.
        super(requestManager, method, UrlResolver.resolveUrl(urlResolver, requestManager.getContext(), actionUrl), params, listener,errorListener);
    }

    public VirtualMeetingRequestBase(RequestManager requestManager, int method, String actionUrl, Map<String, String> params, VirtualMeetingErrorListener listener){
        // The same object is passed twice, once as the success listener and once as the error
        // listener.
        this(requestManager, method, actionUrl, params, listener,listener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call, so the token and timestamp are read at the moment the
        // headers are requested.
        HashMap<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/x-www-form-urlencoded");
        Logger.debug("Header: Content-Type = application/x-www-form-urlencoded");
        String userAgent = RequestManager.getUserAgent(context);
        map.put("User-Agent", userAgent);
        Logger.debug("User-Agent: " + userAgent);
        String appToken = requestManager.getAppToken();
        map.put("X-frSIP-App-Token", appToken);
        // Only a masked line is logged, so the token value itself never reaches the log.
        Logger.debug("Header: X-frSIP-Mobile = ***");
        // Seconds rather than milliseconds: 12345678 ms becomes "12345" through integer division.
        String timestamp = "" + AppSettings.getCurrentTimeMillis() / 1000;
        map.put("X-Client-Timestamp", timestamp);
        Logger.debug("Header: X-Client-Timestamp = " + timestamp);
        return map;
    }

    public final void enqueueRequest(){
        // Once added, Volley runs the request; VirtualMeetingRequest calls this from its
        // constructor when enqueue is true.
        this.requestManager.add(this);
    }

    public static class ParsedResponseListener<T extends Object> extends ContinuationResponseListener<T>{
        public final Function1<JSONObject,T> listener;
        public ParsedResponseListener(Continuation<? super T> continuation, Function1<? super JSONObject, ? extends T> listener){
            super(continuation);
            // The unchecked cast narrows the wildcard types so that invoke returns T.
            this.listener=(Function1<JSONObject,T>) listener;
        }
        @Override
        public T parseResponse(JSONObject response){
            return listener.invoke(response);
        }
    }

    /**
     * Logs Volley errors; subclasses handle the responses.
     */
    public static abstract class VirtualMeetingErrorListener implements Response.Listener<JSONObject>, Response.ErrorListener{

        @Override
        public void onErrorResponse(VolleyError error) {
            Intrinsics.checkNotNullParameter(error, "error");
            StringBuilder builder = new StringBuilder().append("VirtualMeetingResponse onErrorResponse status code:");
            NetworkResponse networkResponse = error.networkResponse;
            // The status code is null when the error carries no network response, and the log then
            // reads "status code:null".
            Logger.error(builder.append(networkResponse != null ? Integer.valueOf(networkResponse.statusCode) : null).append(", localizedMessage:").append(error.getLocalizedMessage()).toString());
        }
    }
    public static abstract class ContinuationHolder<T extends Object> extends VirtualMeetingErrorListener {
        public static final Continuation continuationOf(ContinuationHolder holder) {
            throw null;
        }
    }
    public static abstract class ContinuationResponseListener<T extends Object> extends VirtualMeetingErrorListener {
        public final Continuation<T> continuation;
        public ContinuationResponseListener(Continuation<? super T> continuation){
            super();
            this.continuation=(Continuation<T>) continuation;
        }

        @Override
        public final void onErrorResponse(VolleyError error){
            Intrinsics.checkNotNullParameter(error,"error");
            super.onErrorResponse(error);
            Continuation<T> continuation=this.continuation;
            // Logging runs first; then the continuation resumes with a failure built from the
            // VolleyError.
            continuation.resumeWith(ResultKt.createFailure(toException(error)));
        }
        public Throwable toException(VolleyError error){
            // The exception is built from the HTTP response alone, and mask 2 leaves the second
            // argument at its default.
            return VMNetworkException.Companion.fromResponse$default(VMNetworkException.Companion, error!=null?error.networkResponse:null, null, 2, null);
        }
        @Override
        public final void onResponse(JSONObject response){
            Intrinsics.checkNotNullParameter(response,"response");
            try{
                Continuation<T> continuation=this.continuation;
                // A successful value is passed to resumeWith directly, since a successful Result
                // is represented by the value itself.
                continuation.resumeWith(parseResponse(response));
            }catch(Throwable throwable){
                // Any throwable from parsing becomes a failure result, so a bad body resumes the
                // coroutine with an error instead of escaping to Volley.
                Continuation<T> continuation=this.continuation;
                continuation.resumeWith(ResultKt.createFailure(throwable));
            }
        }

        /**
         * Subclasses turn the JSON body into T; anything thrown here is caught by onResponse.
         */
        public abstract T parseResponse(JSONObject response) throws Throwable;
    }
}

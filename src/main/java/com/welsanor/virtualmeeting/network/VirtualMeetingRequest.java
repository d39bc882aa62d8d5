/*
 * Builds a Volley request whose JSON response is turned into a T by a caller-supplied function and
 * delivered to a suspended coroutine. The request can add itself to the request queue on
 * construction. Callers give either a raw method and URL or a VirtualMeetingRequestAction that
 * supplies both. The mask constructors let params default to null and enqueue default to true.
 */
package com.welsanor.virtualmeeting.network;

import java.util.Map;

import org.json.JSONObject;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import unnamed.RequestManager;

public final class VirtualMeetingRequest<T extends Object> extends VirtualMeetingRequestBase {

    /**
     * The listener is wrapped in a ParsedResponseListener, which resumes the continuation with the
     * parsed value or with a failure. Enqueueing happens last, after the superclass has resolved
     * the URL and stored the params.
     */
    public VirtualMeetingRequest(RequestManager requestManager,int method, String actionUrl, Continuation<? super T> continuation, Map<String, String> params, boolean enqueue,Function1<? super JSONObject, ? extends T> listener){
        super(requestManager,method,actionUrl, params, new ParsedResponseListener<T>(continuation,listener));
        if(enqueue)this.enqueueRequest();
    }
    public VirtualMeetingRequest(RequestManager requestManager, VirtualMeetingRequestAction action, Continuation<? super T> continuation, Map<String, String> params, boolean enqueue, Function1<? super JSONObject, ? extends T> listener){
        // Method and URL are read from the action; everything else is passed through unchanged.
        this(requestManager, action.getMethod(),action.getActionUrl(),continuation, params, enqueue, listener);
    }

    public /* synthetic */ VirtualMeetingRequest(RequestManager requestManager,int method, String actionUrl, Continuation<? super T> continuation,  Map<String, String> params, boolean enqueue,Function1<? super JSONObject, ? extends T> listener, int mask, DefaultConstructorMarker marker) {
        // Bits 16 and 32 are the fifth and sixth parameters: params default to null and enqueue
        // defaults to true.
        this(requestManager,method, actionUrl, continuation, (mask & 16) != 0 ? null : params, (mask & 32) != 0 ? true : enqueue, listener);
    }

    public /* synthetic */ VirtualMeetingRequest(RequestManager requestManager,VirtualMeetingRequestAction action, Continuation<? super T> continuation,  Map<String, String> params, boolean enqueue, Function1<? super JSONObject, ? extends T> listener, int mask, DefaultConstructorMarker marker) {
        // The action replaces the method and URL, so the same defaults sit at bits 8 (params) and
        // 16 (enqueue).
        this(requestManager, action, continuation, (mask & 8) != 0 ? null : params, (mask & 16) != 0 ? true : enqueue, listener);
    }
}

package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.Map;

import unnamed.RequestManager;
import kotlin.TuplesKt;

/**
 * Pairs a time slot with a status
 */
public final class TimeSlotStatusMatcher {
    /**
     * Shared instance with no per-call state.
     */
    public static final TimeSlotStatusMatcher INSTANCE = new TimeSlotStatusMatcher();

    /**
     * Callback for when a match has (or has not) succeeded
     */
    public interface MatchCallback {
        /**
         * The match succeeded
         */
        void onSuccess();

        /**
         * The match failed
         * @param isForbidden whether the error code was 403
         * @param data the error message
         */
        void onError(boolean isForbidden, String data);
    }

    /**
     * Pairs the given time slot with the given status ID and then fires the
     * given callback.
     *
     * @param context the context used for the request
     */
    public final void matchTimeSlotStatus(Context context, String timeSlotId, String statusId,
                                          MatchCallback callback) {
        RequestManager requestManager = RequestManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.MatchTimeSlotAndStatus;
        // These key names are the same ones parseTimeSlotMap reads back from the fetch response,
        // "time_slot_id" and "number_status_id".
        Map<String, String> params = kotlin.collections.MapsKt.mapOf(
                TuplesKt.to("time_slot_id", timeSlotId),
                TuplesKt.to("number_status_id", statusId)
        );
        // Both listeners share the callback. A response that arrives normally can still end in
        // onError if its success flag is false.
        MatchSuccessListener successListener = new MatchSuccessListener(action, callback);
        MatchErrorListener errorListener = new MatchErrorListener(context, requestManager, action, callback);
        // The parameter map goes in the position that the fetch request leaves null.
        SettingsRequest settingsRequest = new SettingsRequest(requestManager, action, params, null,
                successListener, errorListener);
        requestManager.addRequest(settingsRequest);
    }
}

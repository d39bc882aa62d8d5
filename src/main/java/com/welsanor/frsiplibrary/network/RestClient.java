/*
 * Fetches one page of alarm history with a GET: the arguments become query parameters,
 * FrsipRequest sends the request with no body (params is null), and the parsed JSON goes untouched
 * to ResponseListener.onResponse. Any failure is logged and ends in onFinished, with no error
 * detail.
 */
package com.welsanor.frsiplibrary.network;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;

import org.json.JSONObject;

import unnamed.Logger;
import unnamed.RequestManager;

/**
 * The alarm history of the building management system, a page at a time.
 */
public final class RestClient {

    public interface ResponseListener {
        void onResponse(JSONObject response);

        /**
         * Told instead of onResponse when the request failed.
         */
        void onFinished();
    }

    private RestClient() {
    }

    /**
     * Answers {"list": [{id, time, alertCode, category, operationCode, alarmConfigID,
     * alarmDescription, missed}], "count": total}.
     */
    public static void getAlarmHistory(Context context, String profileId, boolean missedOnly, int page, int offset,
                                       int max, final ResponseListener listener) {
        // Uri.Builder encodes each value; profileId is sent as "username", missedOnly as "1" or
        // "0", and max as "limit". For example, profile "u", missed only, page 2, offset 0 and max
        // 20 give "...get/alarm/history?username=u&missed=1&page=2&offset=0&limit=20".
        String url = Uri.parse(FrsipRequest.getBaseUrl(context) + "get/alarm/history").buildUpon()
                .appendQueryParameter("username", profileId)
                .appendQueryParameter("missed", missedOnly ? "1" : "0")
                .appendQueryParameter("page", String.valueOf(page))
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("limit", String.valueOf(max))
                .build().toString();
        RequestManager requestManager = RequestManager.getInstance(context);
        // There is no "success" check here: any JSON object, even one without "list", goes to
        // onResponse.
        requestManager.add(new FrsipRequest(requestManager, Request.Method.GET, url, null, listener::onResponse,
                error -> {
                    Logger.error("getAlarmHistory failed: %s", error.toString());
                    listener.onFinished();
                }));
    }
}

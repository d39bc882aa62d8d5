/*
 * Fetches schedule entries for a time range with a GET whose start and end go in the query string.
 * It builds Schedule objects from the "schedules" array and hands them to the caller with a total
 * count.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.Schedule;

/**
 * Fetches the user's schedule entries that fall between two times (epoch seconds).
 */
public final class ScheduleListApi {

    public interface Callback {
        /**
         * @param count the number of entries the server holds for the range; the list may be
         *              shorter
         */
        void onSchedulesLoaded(ArrayList<Schedule> schedulesList, int count);

        void onFailure(boolean forbidden, String errorMsg);
    }

    private ScheduleListApi() {
    }

    public static void fetch(long startRange, long endRange, Context context, final Callback callback) {
        Map<String, String> urlParams = new LinkedHashMap<>();
        // Start comes before end in the query because the map keeps insertion order, for example
        // "?start=100&end=200".
        urlParams.put("start", String.valueOf(startRange));
        urlParams.put("end", String.valueOf(endRange));
        SettingsRequest.send(context, SettingsRequest.SettingsAction.GetSchedules, null, urlParams,
                new SettingsRequest.ResponseCallback() {
                    @Override
                    public void onResponse(JSONObject response) throws org.json.JSONException {
                        // A missing "schedules" array, or an entry that is not an object, throws
                        // JSONException, which send turns into onFailure; one bad entry therefore
                        // fails the whole load.
                        JSONArray array = response.getJSONArray("schedules");
                        ArrayList<Schedule> schedules = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            schedules.add(Schedule.fromJson(array.getJSONObject(i)));
                        }
                        // Without a "count" key the count is the list's size: three parsed entries
                        // and no count give 3.
                        callback.onSchedulesLoaded(schedules, response.optInt("count", schedules.size()));
                    }

                    @Override
                    public void onFailure(boolean forbidden, String errorMsg) {
                        callback.onFailure(forbidden, errorMsg);
                    }
                });
    }
}

/*
 * Flattens the ten weekday times into form keys such as "mon_start" and "fri_end" and posts them,
 * after the user and status ids, as one override request.
 */
package com.welsanor.settings.network.http;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Overrides the schedule with one status for set hours on the working days. Times are minutes
 * from midnight, one start and one end per day from Monday to Friday.
 */
public final class ScheduleOverrideApi {

    public interface Callback extends SettingsRequest.ResultCallback {
    }

    /**
     * This order must match the start/end pairs in setOverride's times array, Monday first.
     */
    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri"};

    private ScheduleOverrideApi() {
    }

    public static void setOverride(Context context, String userId, String statusId,
                                   int mondayStartTime, int mondayEndTime, int tuesdayStartTime, int tuesdayEndTime,
                                   int wednesdayStartTime, int wednesdayEndTime, int thursdayStartTime, int thursdayEndTime,
                                   int fridayStartTime, int fridayEndTime, Callback callback) {
        int[] times = {mondayStartTime, mondayEndTime, tuesdayStartTime, tuesdayEndTime, wednesdayStartTime,
                wednesdayEndTime, thursdayStartTime, thursdayEndTime, fridayStartTime, fridayEndTime};
        Map<String, String> params = new LinkedHashMap<>();
        params.put("user_id", userId);
        params.put("number_status_id", statusId);
        for (int i = 0; i < DAYS.length; i++) {
            // Day i takes times[2*i] as its start and times[2*i+1] as its end. For i = 2,
            // "wed_start" gets wednesdayStartTime from times[4] and "wed_end" gets
            // wednesdayEndTime from times[5]. A start of 540 is sent as "540", and values are sent
            // as given, without a range check.
            params.put(DAYS[i] + "_start", String.valueOf(times[2 * i]));
            params.put(DAYS[i] + "_end", String.valueOf(times[2 * i + 1]));
        }
        SettingsRequest.send(context, SettingsRequest.SettingsAction.SetOverride, params, callback);
    }
}

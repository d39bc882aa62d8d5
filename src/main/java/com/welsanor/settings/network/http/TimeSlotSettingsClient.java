/*
 * Queues the GetStatusAndTimeSlot settings request and turns its JSON reply into maps of statuses
 * and time slots. fetchStatusAndTimeSlot hands the reply to StatusTimeSlotListener, which calls
 * parseNumberStatusMap first and then passes that map to parseTimeSlotMap, so slots can be linked
 * to statuses by id. After that it calls readNumberId. parseNumberStatusMap builds each status's
 * step lists through parseSteps, and parseTimeSlotMap builds each slot's parts through
 * parseTimeSlotDetail. Both map parsers return maps whose iteration order follows a value sort.
 * JSON errors propagate as JSONException, while number and date errors propagate unchecked.
 */
package com.welsanor.settings.network.http;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppSettings;
import unnamed.DialStep;
import unnamed.HangupStep;
import unnamed.MatchingStatus;
import unnamed.RequestManager;
import unnamed.StatusStep;
import unnamed.TimePeriod;
import unnamed.TimeSlot2;
import unnamed.TimeSlotPart;
import unnamed.TimeSlotPartB;
import unnamed.TimeSlotPartC;
import unnamed.TimeSlotPartD;
import unnamed.TimeSlotPartE;
import unnamed.TimeSlotPartF;
import unnamed.VoicemailStep;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import kotlin.ranges.IntRange;
import kotlin.jvm.internal.Intrinsics;

/**
 * Retrieves status and time slot related information from the server using the {@link SettingsRequest} 
 * class and parsing of the JSON response. Relies on information stored in
 * {@link MatchingStatus} and {@link TimeSlot2}.
 */
public final class TimeSlotSettingsClient {
    /**
     * Shared singleton that the listeners use for parsing. The class has no instance fields, so
     * its methods keep no state between calls.
     */
    public static final TimeSlotSettingsClient INSTANCE = new TimeSlotSettingsClient();

    /**
     * Callback for receiving available statuses from SettingsRequests
     */
    public interface TimeSlotCallback {
        /**
         * Callback for when the settings data was received successfully
         */
        void onSuccess(HashMap<String, MatchingStatus> statuses,
                       HashMap<String, TimeSlot2> timeSlots,
                       String id);

        /**
         * Callback for when the settings data was received unsuccessfully
         */
        void onError(boolean isForbidden, String message);
    }

    /**
     * Fetches statuses and time slots from the server
     *
     * @param context the ContextWrapper for the app
     */
    public final void fetchStatusAndTimeSlot(Context context, TimeSlotCallback callback) {
        RequestManager requestManager = RequestManager.getInstance(context);
        SettingsRequest.SettingsAction action = SettingsRequest.SettingsAction.GetStatusAndTimeSlot;
        // The callback is handed to both listeners. The success path parses the reply and calls
        // onSuccess, and the error path reports a 403 status as forbidden.
        StatusTimeSlotListener resultListener = new StatusTimeSlotListener(action, callback);
        StatusTimeSlotErrorListener errorListener = new StatusTimeSlotErrorListener(context, requestManager,
                action, callback);
        // The null third argument means no request parameters, unlike the match request, which
        // passes its ids in that position.
        SettingsRequest settingsRequest = new SettingsRequest(requestManager, action, null, null, resultListener,
                errorListener);
        requestManager.addRequest(settingsRequest);
    }

    /**
     * Parses the ID from a response along with the other information
     * @param object the JSONObject to extract the ID from
     * @return the id that was found in the object
     */
    public final String readNumberId(JSONObject object) throws JSONException {
        // Throws JSONException when the user number object has no "id" field.
        return object.getString("id");
    }

    /**
     * Parses the status map from the JSONArray of the response body
     *
     * @param numberStatusArray the JSONArray to parse from
     * @return a String -> MatchingStatus HashMap
     * @throws JSONException if the JSON does not contain the necessary data
     */
    public final HashMap<String, MatchingStatus> parseNumberStatusMap(JSONArray numberStatusArray) throws JSONException {
        // Keyed by each status's "value" field. If two entries share a value, the later one
        // replaces the earlier one.
        HashMap<String, MatchingStatus> statuses = new HashMap<>();

        for (int i = 0, l = numberStatusArray.length(); i < l; i++) {
            // Null array elements are skipped. Any other non-object element makes getJSONObject
            // throw, which aborts the whole parse.
            if (!numberStatusArray.isNull(i)) {
                JSONObject statusObject = numberStatusArray.getJSONObject(i);
                // Each of these fields is required. A missing one throws JSONException, and no
                // partial map is returned.
                String id = statusObject.getString("value");
                String name = statusObject.getString("display");
                String desc = statusObject.getString("desc");

                JSONArray stepsArray = statusObject.getJSONArray("steps");
                ArrayList<StatusStep> steps = parseSteps(stepsArray);

                // Busy steps go through the same parseSteps rules as normal steps, so unknown step
                // types are dropped from both lists.
                JSONArray busyStepsArray = statusObject.getJSONArray("busysteps");
                ArrayList<StatusStep> busySteps = parseSteps(busyStepsArray);

                MatchingStatus status = new MatchingStatus(id, name, desc, steps, busySteps);

                statuses.put(id, status);
            }
        }

        // Sort the hash map by value
        LinkedList<Map.Entry<String, MatchingStatus>> entries = new LinkedList<>(statuses.entrySet());
        // The entries are copied into a list because a HashMap cannot be sorted in place. Order
        // comes from MatchingStatus.compareTo through EntryValueComparator. The sort is stable, so
        // equal statuses keep the HashMap's unspecified iteration order.
        CollectionsKt.sortWith(entries, EntryValueComparator.INSTANCE);
        // A LinkedHashMap keeps the sorted insertion order even though the declared return type is
        // HashMap. Callers that iterate the result see statuses in sorted order.
        LinkedHashMap<String, MatchingStatus> result = new LinkedHashMap<>();

        for (Iterator<Map.Entry<String, MatchingStatus>> it = entries.iterator(); it.hasNext();) {
            Map.Entry<String, MatchingStatus> entry = it.next();
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Parses the status steps from the given JSONArray
     *
     * @param stepsArray the array to parse from
     * @return the list of parsed steps
     * @throws JSONException if the JSONArray does not contain the necessary tags
     */
    public final ArrayList<StatusStep> parseSteps(JSONArray stepsArray) throws JSONException {
        // The result may be shorter than the array, because null elements and unrecognised step
        // types add nothing.
        ArrayList<StatusStep> steps = new ArrayList<>();

        for (int i = 0, l = stepsArray.length(); i < l; i++) {
            if (!stepsArray.isNull(i)) {
                JSONObject stepObject = stepsArray.getJSONObject(i);

                // The step number arrives as a string. A non-numeric value throws
                // NumberFormatException rather than JSONException.
                int stepNumber = Integer.parseInt(stepObject.getString("step"));
                String parameters = stepObject.getString("parameter");

                // Kotlin's split keeps empty pieces, including trailing ones. For example, "a,,b,"
                // gives four pieces: "a", "", "b", "". Fixed positional indexes below therefore
                // stay aligned even when fields are empty.
                List<String> parameterList = StringsKt.split(parameters, new String[] { "," }, false, 0);

                String stepType = stepObject.getString("step_type");

                if (stepType != null) {
                    StatusStep step;

                    // A switch on a String compares with equals. Any step_type other than the
                    // three cases falls through without adding a step.
                    switch (stepType) {
                        case "voicemail":
                            // The second comma-separated piece selects the voicemail type. Fewer
                            // than two pieces throws IndexOutOfBoundsException.
                            String val = parameterList.get(1);

                            // Unknown values fall back to type 2
                            int voicemailType = 2;
                            // A match with TYPES[0] gives 0 and a match with TYPES[1] gives 1. Any
                            // other piece, including an empty one, keeps 2.
                            if (Intrinsics.areEqual(val, VoicemailStep.TYPES[0])) {
                                voicemailType = 0;
                            } else if (Intrinsics.areEqual(val, VoicemailStep.TYPES[1])) {
                                voicemailType = 1;
                            }

                            step = new VoicemailStep(stepNumber, voicemailType);
                            steps.add(step);
                            break;
                        case "dial":
                            // Reads fixed positions, so at least nine pieces are required or get
                            // throws IndexOutOfBoundsException. Piece 0 and piece 6 are passed as
                            // strings. Pieces 2, 4 and 1 become flags when equal to "1", and piece
                            // 8 becomes a flag when equal to "{SELFEXT}". Piece 11 is optional and
                            // guarded by the size check: with 12 pieces and piece 11 equal to "1"
                            // the flag is true, and with only 11 pieces it is false.
                            step = new DialStep(stepNumber,
                                    parameterList.get(0),
                                    Intrinsics.areEqual(parameterList.get(2), "1"),
                                    Intrinsics.areEqual(parameterList.get(4), "1"),
                                    Intrinsics.areEqual(parameterList.get(8), "{SELFEXT}"),
                                    parameterList.size() > 11 && Intrinsics.areEqual(parameterList.get(11), "1"),
                                    parameterList.get(6),
                                    Intrinsics.areEqual(parameterList.get(1), "1")
                            );
                            steps.add(step);
                            break;
                        case "hangup":
                            // Hangup steps carry only their number, and their parameter pieces are
                            // ignored.
                            step = new HangupStep(stepNumber);
                            steps.add(step);
                            break;
                    }
                }
            }
        }

        return steps;
    }

    /**
     * Converts one slot detail into a single TimeSlotPart subclass. Each of the eight fields is
     * required by getString, but blank values simply leave that section unset. The sections found
     * decide which subclass is built.
     */
    public final TimeSlotPart parseTimeSlotDetail(JSONObject timeSlotDetailObject) throws JSONException {
        String detailName = timeSlotDetailObject.getString("detail_name");
        String detailDesc = timeSlotDetailObject.getString("detail_desc");
        String timeRange = timeSlotDetailObject.getString("time");
        String weekdays = timeSlotDetailObject.getString("week");
        String monthRange = timeSlotDetailObject.getString("month");
        String dayRange = timeSlotDetailObject.getString("day");

        // Parses only the date half of the once fields, using the default locale and default time
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String onceStartStr = timeSlotDetailObject.getString("once_start");
        String onceEndStr = timeSlotDetailObject.getString("once_end");

        // time is initialized with the flag (-1), so invalid values can be checked below
        long startTime = -1, endTime = -1;
        // -1 marks "not set" for every section below. The has* flags test for it, so a parsed
        // value must never legitimately be -1.
        int weekStartDay = -1;
        SparseBooleanArray weekdaySparse = new SparseBooleanArray(0);
        int dayStart = -1;
        int dayEnd = -1;
        int monthStart = -1;
        int monthEnd = -1;
        long onceDurationStart = -1, onceDurationEnd = -1;
        long onceDateStart = -1, onceDateEnd = -1;

        // Convert time formats to milliseconds
        if (timeRange != null && !StringsKt.isBlank(timeRange)) {
            // Expects "H:M-H:M". For example, "08:30-17:00" splits on "-" into "08:30" and
            // "17:00", then each half splits on ":". The start gets hours 8 and minutes 30, and
            // the end gets hours 17 and minutes 0. A missing part throws
            // IndexOutOfBoundsException.
            startTime = AppSettings.getMillisFromHoursMinutes(
                    Integer.parseInt(StringsKt.split(StringsKt.split(timeRange, new String[] { "-" }
                            , false, 0)
                            .get(0), new String[] { ":" }, false, 0)
                            .get(0)),
                    Integer.parseInt(StringsKt.split(StringsKt.split(timeRange, new String[] { "-" }
                            , false, 0)
                            .get(0), new String[] { ":" }, false, 0)
                            .get(1)));

            endTime = AppSettings.getMillisFromHoursMinutes(
                    Integer.parseInt(StringsKt.split(StringsKt.split(timeRange, new String[] { "-" }
                            , false, 0)
                            .get(1), new String[] { ":" }, false, 0)
                            .get(0)),
                    Integer.parseInt(StringsKt.split(StringsKt.split(timeRange, new String[] { "-" }
                            , false, 0)
                            .get(1), new String[] { ":" }, false, 0)
                            .get(1)));
        }

        // Convert weekday to sparse array
        if (weekdays != null && !StringsKt.isBlank(weekdays)) {
            // Replaced only when week is non-blank. The loop below always stores seven keys, so a
            // non-blank week always gives size 7, and a blank one keeps size 0.
            weekdaySparse = new SparseBooleanArray(7);

            // Check to see if it has a starting day
            if (StringsKt.contains(weekdays, ":", false)) {
                // An optional ":N" suffix gives a one-based start day that is stored zero-based.
                // For example, "135:2" gives weekStartDay 1 and leaves the digit string "135".
                weekStartDay = Integer.parseInt(StringsKt.split(weekdays, new String[] { ":" }, false
                        , 0).get(1)) - 1;

                weekdays = StringsKt.split(weekdays, new String[] { ":" }, false, 0).get(0);
            }

            for (int j = 0; j < 7; j++) {
                // Each day 0 to 6 is true when its digit appears anywhere in the string. With
                // "135", days 1, 3 and 5 are true and days 0, 2, 4 and 6 are false.
                weekdaySparse.put(j, StringsKt.contains(weekdays, "" + j, false));
            }
        }

        if (dayRange != null && !StringsKt.isBlank(dayRange)) {
            // Expects "start-end". For example, "1-15" gives dayStart 1 and dayEnd 15. Text
            // without a "-" throws IndexOutOfBoundsException.
            dayStart = Integer.parseInt(StringsKt.split(dayRange, new String[] { "-" }, false, 0).get(0));
            dayEnd = Integer.parseInt(StringsKt.split(dayRange, new String[] { "-" }, false, 0).get(1));
        }

        if (monthRange != null && !StringsKt.isBlank(monthRange)) {
            // The month range uses the same "start-end" format, for example "3-6" gives monthStart
            // 3 and monthEnd 6.
            monthStart = Integer.parseInt(StringsKt.split(monthRange, new String[] { "-" }, false, 0).get(0));
            monthEnd = Integer.parseInt(StringsKt.split(monthRange, new String[] { "-" }, false, 0).get(1));
        }

        // Null checks to omit values from being checked
        if ((onceStartStr == null || StringsKt.isBlank(onceStartStr)) ||
                StringsKt.contains(onceStartStr, "0000-00-00 00:00:00", false) ||
                (onceEndStr == null || StringsKt.isBlank(onceEndStr)) ||
                StringsKt.contains(onceEndStr, "0000-00-00 00:00:00", false)) {
            // Do nothing
        }
        else {
            // Set the once start and end times
            onceDurationStart = AppSettings.getMillisFromHoursMinutes(
                    Integer.parseInt(StringsKt.split(StringsKt.split(onceStartStr, new String[] { " " }
                            , false, 0)
                            .get(1), new String[] { ":" }, false, 0)
                            .get(0)),
                    Integer.parseInt(StringsKt.split(StringsKt.split(onceStartStr, new String[] { " " }
                            , false, 0)
                            .get(1), new String[] { ":" }, false, 0)
                            .get(1)));

            // Each once value is a date and a time separated by a space. The hour and minute
            // fields of the time half become the duration bounds, and the date half is parsed
            // below.
            onceDurationEnd = AppSettings.getMillisFromHoursMinutes(
                    Integer.parseInt(StringsKt.split(StringsKt.split(onceEndStr, new String[] { " " }
                            , false, 0)
                            .get(1), new String[] { ":" }, false, 0)
                            .get(0)),
                    Integer.parseInt(StringsKt.split(StringsKt.split(onceEndStr, new String[] { " " }
                            , false, 0)
                            .get(1), new String[] { ":" }, false, 0)
                            .get(1)));

            // Set the once start and end dates
            try {
                // getTime gives epoch milliseconds at local midnight of that date. A malformed
                // date raises ParseException, which is rethrown unchecked out of the parser.
                onceDateStart = dateFormat.parse(StringsKt.split(onceStartStr, new String[] { " " }
                        , false, 0).get(0)).getTime();
                onceDateEnd = dateFormat.parse(StringsKt.split(onceEndStr, new String[] { " " }, false, 0).get(0)).getTime();
            } catch (ParseException e) {
                throw sneakyThrow(e);
            }
        }

        // Check if a value has been set for each section
        boolean hasOnceDuration = onceDurationStart != -1 && onceDurationEnd != -1
                && onceDateStart != -1 && onceDateEnd != -1;
        // Weekdays and the day range only count when a time range exists, and a month range needs
        // a day range too. So a week value without a time range is ignored.
        boolean hasTimeRange = startTime != -1 && endTime != -1;
        boolean hasWeekdays = hasTimeRange && weekdaySparse.size() != 0;
        boolean hasWeekStartDay = hasWeekdays && weekStartDay != -1;
        boolean hasDayRange = hasTimeRange && dayEnd != -1 && dayStart != -1;
        boolean hasMonthRange = hasDayRange && monthStart != -1 && monthEnd != -1;

        // Create the appropriate TimeSlot class
        TimeSlotPart part = null;
        // The more specific sections win, and the others are discarded. For example, time
        // "08:00-12:00" with week "12" gives TimeSlotPartC. Adding day "1-15" gives TimeSlotPartE
        // instead, and the weekdays are dropped.
        if (hasOnceDuration) {
            part = new TimeSlotPartF(detailName, detailDesc, onceDurationStart, onceDurationEnd,
                    onceDateStart, onceDateEnd);
        } else if (hasMonthRange) {
            part = new TimeSlotPartD(detailName, detailDesc, startTime, endTime, dayStart, dayEnd,
                    monthStart, monthEnd);
        } else if (hasDayRange) {
            part = new TimeSlotPartE(detailName, detailDesc, startTime, endTime, dayStart, dayEnd);
        } else if (hasWeekStartDay) {
            part = new TimeSlotPartB(detailName, detailDesc, startTime, endTime, weekdaySparse, weekStartDay);
        } else if (hasWeekdays) {
            part = new TimeSlotPartC(detailName, detailDesc, startTime, endTime, weekdaySparse);
        } else if (hasTimeRange) {
            part = new TimePeriod(detailName, detailDesc, startTime, endTime);
        } else { // Set a default value
            // A detail with no usable section still yields a part, so the slot's part list keeps
            // one entry per detail.
            part = new TimePeriod("error", "error", 0, 0, 0, 0);
        }

        return part;
    }

    /**
     * Parses the time slot map from the JSONArray of the response body
     *
     * @param timeSlotArray the JSONArray to parse from
     * @return a String -> TimeSlot HashMap
     * @throws JSONException if the JSON does not contain the necessary data
     */
    public final HashMap<String, TimeSlot2> parseTimeSlotMap(JSONArray timeSlotArray,
                                                             HashMap<String, MatchingStatus> statuses) throws JSONException {
        // Unlike the status parser, null elements are not skipped here. getJSONObject throws
        // JSONException on them.
        HashMap<String, TimeSlot2> slots = new HashMap<>();

        for (int i = 0, l = timeSlotArray.length(); i < l; i++) {
            JSONObject slotObject = timeSlotArray.getJSONObject(i);
            String id = slotObject.getString("time_slot_id");
            String name = slotObject.getString("slot_name");
            String desc = slotObject.getString("slot_desc");
            // The slot is marked as owned only when slot_owner_type equals 0.
            boolean isOwner = slotObject.getInt("slot_owner_type") == 0;

            JSONArray slotDetails = slotObject.getJSONArray("slot_details");

            // Create the map of different TimeSlot segments
            ArrayList<TimeSlotPart> parts = new ArrayList<>();

            // IntRange is inclusive. An empty slot_details array gives the range 0..-1, which has
            // no elements, so the slot gets no parts.
            for (int j : new IntRange(0, slotDetails.length() - 1)) {
                JSONObject timeSlotDetailObject = slotDetails.getJSONObject(j);
                TimeSlotPart part = parseTimeSlotDetail(timeSlotDetailObject);

                parts.add(part);
            }

            TimeSlot2 slot = new TimeSlot2(id, name, desc, "", isOwner, parts);

            // See if there is a priority and status ID
            if (slotObject.has("number_status_id") && slotObject.has("time_slot_priority")) {
                String matchingStatusId = slotObject.getString("number_status_id");
                int slotPriority = Integer.parseInt(slotObject.getString("time_slot_priority"));

                // An id that is not in the status map yields null, and that null is passed to
                // setMatchingStatus.
                MatchingStatus matchingStatus = statuses.get(matchingStatusId);

                slot.setMatchingStatus(matchingStatus);
                slot.setPriority(slotPriority);
            }

            // A duplicate time_slot_id replaces the earlier slot.
            slots.put(id, slot);
        }

        // sort the hash map by value
        LinkedList<Map.Entry<String, TimeSlot2>> entries = new LinkedList<>(slots.entrySet());
        // Sorted by TimeSlot2.compareTo, then copied into a LinkedHashMap, just like the status
        // map.
        CollectionsKt.sortWith(entries, TimeSlotValueComparator.INSTANCE);
        LinkedHashMap<String, TimeSlot2> result = new LinkedHashMap<>();

        for (Iterator<Map.Entry<String, TimeSlot2>> it = entries.iterator(); it.hasNext();) {
            Map.Entry<String, TimeSlot2> entry = it.next();
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Rethrows a checked exception without declaring it
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast a no-op at runtime, so the checked ParseException leaves
        // parseTimeSlotDetail undeclared.
        throw (T) thrown;
    }
}

/*
 * Keeps three JSON strings and an id counter in one private preferences file and gives the Local*
 * classes static reads and writes over them; every write commits before returning. computeSchedule
 * joins it all: it loads statuses and time slots through the server's parsers, cuts today into
 * segments at every slot boundary, labels each segment with the best-priority slot covering it,
 * then lays the stored override over the result. Nothing is cached between calls, so each call
 * reads the file afresh.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsanor.settings.network.http.TimeSlotSettingsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The numbering plan kept on the device, for servers whose numbering plan is not used over HTTP:
 * statuses and time slots in the same JSON form the server's status-and-time-slot response has
 * ("numberStatusList", "viewableTimeSlots"), read back with TimeSlotSettingsClient's parsers, plus
 * the one override of the schedule. The Local* stores of ScheduleRemoteDataSource work through
 * this class; each change is written at once.
 */
final class LocalNumberingStore {

    private static final String PREFERENCES = "com.welsanor.settings.local.numbering";
    private static final String KEY_STATUSES = "numberStatusList";
    private static final String KEY_TIME_SLOTS = "viewableTimeSlots";
    private static final String KEY_OVERRIDE = "override";
    private static final String KEY_NEXT_ID = "next_id";

    static final String OVERRIDE_ID = "local_override";
    static final String FORWARD_STATUS_ID = "call_forward";

    /**
     * The day's schedule ends at 23:59, not at midnight; every computed schedule reaches from 0 to
     * at least this bound.
     */
    private static final long END_OF_DAY = AppSettings.getMillisFromHoursMinutes(23, 59);

    private LocalNumberingStore() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]", an empty array; stored text that is not a JSON array throws
     * JSONException.
     */
    static JSONArray readArray(Context context, String key) throws JSONException {
        return new JSONArray(preferences(context).getString(key, "[]"));
    }

    private static void writeArray(Context context, String key, JSONArray array) {
        // commit() writes synchronously, so the change is stored before the caller's callback
        // runs.
        preferences(context).edit().putString(key, array.toString()).commit();
    }

    static JSONArray readStatuses(Context context) throws JSONException {
        return readArray(context, KEY_STATUSES);
    }

    static JSONArray readTimeSlots(Context context) throws JSONException {
        return readArray(context, KEY_TIME_SLOTS);
    }

    static void writeStatuses(Context context, JSONArray statuses) {
        writeArray(context, KEY_STATUSES, statuses);
    }

    static void writeTimeSlots(Context context, JSONArray timeSlots) {
        writeArray(context, KEY_TIME_SLOTS, timeSlots);
    }

    /**
     * A new id, "local-1", "local-2"…, never given twice on this device.
     */
    static String newId(Context context) {
        SharedPreferences preferences = preferences(context);
        // Starts at 1 when nothing is stored and only grows, so an id stays used after its status
        // is removed: the first call stores 2 and gives "local-1".
        int next = preferences.getInt(KEY_NEXT_ID, 1);
        preferences.edit().putInt(KEY_NEXT_ID, next + 1).commit();
        return "local-" + next;
    }

    /**
     * Index of the object whose key holds id, or -1.
     */
    static int indexOf(JSONArray array, String key, String id) throws JSONException {
        // Returns the first match; an element that is not an object makes getJSONObject throw.
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(id)) {
                return i;
            }
        }
        return -1;
    }

    static Map<String, MatchingStatus> loadStatuses(Context context) throws JSONException {
        // Parsed by the same code as the server's response, so the stored array must keep the
        // server's shape.
        return TimeSlotSettingsClient.INSTANCE.parseNumberStatusMap(readStatuses(context));
    }

    static Map<String, TimeSlot2> loadTimeSlots(Context context, Map<String, MatchingStatus> statuses)
            throws JSONException {
        // The parser gets a copy of statuses, not the caller's map.
        return TimeSlotSettingsClient.INSTANCE.parseTimeSlotMap(readTimeSlots(context),
                new HashMap<>(statuses));
    }

    static JSONObject readOverride(Context context) throws JSONException {
        String stored = preferences(context).getString(KEY_OVERRIDE, null);
        // Null means no override is stored.
        return stored == null ? null : new JSONObject(stored);
    }

    static void writeOverride(Context context, JSONObject override) {
        SharedPreferences.Editor editor = preferences(context).edit();
        // Null removes the key, so readOverride gives null afterwards.
        if (override == null) {
            editor.remove(KEY_OVERRIDE);
        } else {
            editor.putString(KEY_OVERRIDE, override.toString());
        }
        editor.commit();
    }

    /**
     * Today's schedule from the stored slots: at each time of day the status of the slot with the
     * best (lowest) priority that has a period then; times no slot covers have no status (calls
     * are disconnected). An override replaces the schedule over its own times. Entries are in time
     * order, times in milliseconds from midnight.
     */
    static List<Schedule> computeSchedule(Context context, Calendar today) throws JSONException {
        Map<String, MatchingStatus> statuses = loadStatuses(context);
        List<TimeSlot2> slots = new ArrayList<>(loadTimeSlots(context, statuses).values());
        // Sorted so that slotAt, which returns the first matching slot, picks the one with the
        // best priority.
        Collections.sort(slots);

        // A sorted set of distinct cut points; 0 and END_OF_DAY make the schedule cover the whole
        // day even with no slots. One slot applying 9:00–17:00 gives {0, 9:00, 17:00, 23:59} and
        // so three segments.
        TreeSet<Long> bounds = new TreeSet<>();
        bounds.add(0L);
        bounds.add(END_OF_DAY);
        for (TimeSlot2 slot : slots) {
            // Slots without parts add no bounds.
            if (slot.getComponents() == null) continue;
            for (TimeSlotPart part : slot.getComponents()) {
                if (part.appliesOn(today)) {
                    bounds.add(part.getStartTimeOn(today));
                    bounds.add(part.getEndTimeOn(today));
                }
            }
        }

        List<Schedule> schedules = new ArrayList<>();
        Long start = null;
        for (Long bound : bounds) {
            // Each pair of neighbouring bounds makes one segment; since every part start and end
            // is a bound, coverage cannot change inside a segment, and the slot at its start holds
            // for all of it.
            if (start != null && bound > start) {
                TimeSlot2 slot = slotAt(slots, today, start);
                addSegment(schedules, slot, start, bound);
            }
            start = bound;
        }

        JSONObject override = readOverride(context);
        // The override goes last, so over its times it wins against any slot.
        if (override != null) {
            applyOverride(schedules, override, statuses, today);
        }
        return schedules;
    }

    private static TimeSlot2 slotAt(List<TimeSlot2> slots, Calendar today, long time) {
        for (TimeSlot2 slot : slots) {
            // Slots with no status or no parts never cover a time, so the next slot in priority
            // order, or none, fills in.
            if (slot.getMatchingStatus() == null || slot.getComponents() == null) continue;
            for (TimeSlotPart part : slot.getComponents()) {
                // Half-open: a part 9:00–17:00 covers 9:00 but not 17:00, where the next segment
                // starts.
                if (part.appliesOn(today) && part.getStartTimeOn(today) <= time && time < part.getEndTimeOn(today)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Appends the segment, joining it to the last entry when both come from the same slot.
     */
    private static void addSegment(List<Schedule> schedules, TimeSlot2 slot, long start, long end) {
        // Uncovered segments all get the same empty slot id, so neighbouring ones join as well.
        String slotId = slot == null ? "" : slot.getId();
        if (!schedules.isEmpty()) {
            Schedule last = schedules.get(schedules.size() - 1);
            // Parts 8:00–12:00 and 10:00–14:00 of one slot give segments 8–10, 10–12 and 12–14,
            // joined here into one entry 8:00–14:00.
            if (last.getTimeSlotId().equals(slotId) && last.getEndTime() == start) {
                last.setEndTime(end);
                return;
            }
        }
        MatchingStatus status = slot == null ? null : slot.getMatchingStatus();
        // Ids are "local-" plus the list position at creation (local-0, local-1…); the last three
        // arguments stay empty for ordinary entries and are filled only for the override entry.
        schedules.add(new Schedule("local-" + schedules.size(), status == null ? "" : status.getId(),
                status == null ? "" : status.getName(), slotId, slot == null ? "" : slot.getName(),
                start, end, "", 0, 0));
    }

    /**
     * Cuts the override's times out of the schedule and puts the override entry there.
     */
    private static void applyOverride(List<Schedule> schedules, JSONObject override,
                                      Map<String, MatchingStatus> statuses, Calendar today) throws JSONException {
        long start;
        long end;
        // getString throws JSONException when "type" is missing, and the exception reaches the
        // caller.
        String type = override.getString("type");
        if ("times".equals(type)) {
            // Monday to Friday only; times are minutes from midnight.
            int day = TimeSlotPart.weekday(today);
            // On Saturday and Sunday a "times" override leaves the schedule as it is.
            if (day < 1 || day > 5) return;
            JSONArray times = override.getJSONArray("times");
            // The array holds a start and an end per weekday, Monday first: Wednesday (day 3)
            // reads indices 4 and 5, and 540 minutes becomes 9:00.
            start = AppSettings.getMillisFromHoursMinutes(0, times.getInt(2 * (day - 1)));
            end = AppSettings.getMillisFromHoursMinutes(0, times.getInt(2 * (day - 1) + 1));
        } else {
            // Any other type covers the whole day.
            start = 0;
            end = END_OF_DAY;
        }
        // An empty or inverted span, such as start and end both 600 minutes, applies nothing.
        if (end <= start) return;

        String statusId;
        String statusName;
        if ("forward".equals(type)) {
            // Forwarding has no stored status: the entry gets the fixed id and shows the number as
            // its name.
            statusId = FORWARD_STATUS_ID;
            statusName = override.getString("number");
        } else {
            statusId = override.getString("statusId");
            MatchingStatus status = statuses.get(statusId);
            // A status id no longer stored, for example after its removal, leaves the name empty.
            statusName = status == null ? "" : status.getName();
        }

        List<Schedule> result = new ArrayList<>();
        for (Schedule schedule : schedules) {
            // Entries wholly outside the override stay as they are.
            if (schedule.getEndTime() <= start || schedule.getStartTime() >= end) {
                result.add(schedule);
                continue;
            }
            // An entry reaching over the override keeps the parts before and after it: 0:00–23:59
            // with an override 9:00–17:00 leaves 0:00–9:00 and 17:00–23:59.
            if (schedule.getStartTime() < start) {
                result.add(copy(schedule, schedule.getStartTime(), start));
            }
            if (schedule.getEndTime() > end) {
                result.add(copy(schedule, end, schedule.getEndTime()));
            }
        }
        int index = 0;
        while (index < result.size() && result.get(index).getStartTime() < start) index++;
        result.add(index, new Schedule(OVERRIDE_ID, statusId, statusName, "", "", start, end, OVERRIDE_ID, start, end));
        // Filled in place because computeSchedule returns this same list.
        schedules.clear();
        schedules.addAll(result);
    }

    private static Schedule copy(Schedule schedule, long start, long end) {
        // Pieces keep the entry's id, status and slot, so both halves of a split entry share one
        // id; the override fields reset.
        return new Schedule(schedule.getScheduleId(), schedule.getStatusId(), schedule.getStatusName(),
                schedule.getTimeSlotId(), schedule.getTimeSlotName(), start, end, "", 0, 0);
    }
}

/*
 * Converts statuses and time slots to JSON array text and back. Writing goes through
 * MatchingStatus.toJson, TimeSlotPart.toDetailJson and toListedSlot, and reading hands the array
 * to TimeSlotSettingsClient's parsers, so both sides must use the same keys. Single items are sent
 * as one-element arrays. Every JSONException is rethrown as IllegalArgumentException, so callers
 * need no checked handling.
 */
package unnamed;

import com.welsanor.settings.network.http.TimeSlotSettingsClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Statuses and time slots as text, in the forms the server lists them, for handing them from one
 * screen to another and for the copy kept on the device; read back with TimeSlotSettingsClient's
 * parsers.
 */
public final class NumberingJson {

    private NumberingJson() {
    }

    public static String statusesToJson(Collection<MatchingStatus> statuses) {
        JSONArray array = new JSONArray();
        try {
            for (MatchingStatus status : statuses) {
                array.put(status.toJson());
            }
        } catch (JSONException e) {
            // The whole conversion fails; no partial array is returned.
            throw new IllegalArgumentException(e);
        }
        return array.toString();
    }

    /**
     * Statuses by id, sorted by name.
     */
    public static LinkedHashMap<String, MatchingStatus> statusesFromJson(String json) {
        try {
            return (LinkedHashMap<String, MatchingStatus>) TimeSlotSettingsClient.INSTANCE
                    .parseNumberStatusMap(new JSONArray(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String statusToJson(MatchingStatus status) {
        ArrayList<MatchingStatus> one = new ArrayList<>();
        one.add(status);
        return statusesToJson(one);
    }

    public static MatchingStatus statusFromJson(String json) {
        // Takes the first entry of the parsed map; an empty array makes next() throw
        // NoSuchElementException.
        return statusesFromJson(json).values().iterator().next();
    }

    /**
     * The slot as the server lists it. The status id and priority are written only when the slot
     * has a status, as the parser reads them only together.
     */
    public static JSONObject toListedSlot(TimeSlot2 slot) throws JSONException {
        JSONObject object = new JSONObject();
        // A null id, name or description is written as "", so these keys are always present.
        object.put("time_slot_id", slot.getId() == null ? "" : slot.getId());
        object.put("slot_name", slot.getName() == null ? "" : slot.getName());
        object.put("slot_desc", slot.getDescription() == null ? "" : slot.getDescription());
        // Owned slots are written with 0 and all others with 2.
        object.put("slot_owner_type", slot.isOwner() ? 0 : 2);
        JSONArray details = new JSONArray();
        if (slot.getComponents() != null) {
            for (TimeSlotPart part : slot.getComponents()) {
                details.put(part.toDetailJson());
            }
        }
        object.put("slot_details", details);
        if (slot.getMatchingStatus() != null) {
            object.put("number_status_id", slot.getMatchingStatus().getId());
            // The priority is written as a string; for example, priority 3 becomes "3".
            object.put("time_slot_priority", String.valueOf(slot.getPriority()));
        }
        return object;
    }

    public static String timeSlotToJson(TimeSlot2 slot) {
        try {
            return new JSONArray().put(toListedSlot(slot)).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The slot, matched to its status among the given ones. A slot with an empty id keeps it
     * empty (a new slot).
     */
    public static TimeSlot2 timeSlotFromJson(String json, java.util.Map<String, MatchingStatus> statuses) {
        try {
            // The statuses are copied into a new HashMap, so the parser works on its own map and
            // not on the caller's.
            List<TimeSlot2> slots = new ArrayList<>(TimeSlotSettingsClient.INSTANCE
                    .parseTimeSlotMap(new JSONArray(json), new HashMap<>(statuses)).values());
            // Only the first parsed slot is returned; an empty array throws
            // IndexOutOfBoundsException.
            return slots.get(0);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

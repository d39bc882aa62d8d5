// Stand-in for the PBX's HTTP API (see StubBackend): the numbering plan (number statuses, time
// slots, schedule, overrides, call forwarding) and the user's settings.
package com.welsanor.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each user's numbering plan. Statuses are kept as the app sends them ("value" the id, "display",
 * "desc", "steps", "busysteps"); time slots in the shape the app reads back ("time_slot_id",
 * "slot_name", "slot_desc", "slot_owner_type", "slot_details", and once matched with a status
 * "number_status_id" and "time_slot_priority"). Answers, by path:
 * <ul>
 * <li>GET get/settings/status_timeslot → {"numberStatusList", "viewableTimeSlots", "userNumber":
 * {"id"}}, the user's numbering id.</li>
 * <li>POST post/settings/status (number_status) adds a status with a new id; put/settings/status
 * replaces one; delete/settings/status (number_status_id) removes it and its matches.</li>
 * <li>POST post/settings/timeslot (time_slot: {"timeSlot": {name, description, owner_type,
 * matching_statusId, detail}}) adds a slot; put/settings/timeslot replaces one (by "id");
 * delete/settings/timeslot (time_slot_id) removes it.</li>
 * <li>POST put/settings/timeslot/status (time_slot_id, number_status_id; "" unmatches) and
 * put/settings/timeslot/priority (priorities: [{time_slot_id, time_slot_priority}]).</li>
 * <li>GET get/settings/schedule (start, end: epoch seconds) → {"schedules", "count"}: each day's
 * periods of the matched slots and the overrides within the range, or the enabled status alone, as
 * an override of the whole range.</li>
 * <li>POST post/settings/override (number_status_id, mon_start … fri_end: minutes of the day) from
 * now on; put/settings/override/cancel (override_id) ends it now (or the enabled status);
 * delete/settings/override removes it (the numbering id as override_id removes call forwarding).</li>
 * <li>POST put/settings/status/enable (number_status_id) and put/settings/status/disable.</li>
 * <li>POST put/settings/callforward (user_id, number; "" turns it off); GET get/settings/callforward
 * (extension) → {"call_forward"}; GET get/settings/callforward/number → {"number_id"}.</li>
 * <li>GET / POST get|put/settings/user → {"call_forward_enabled"} "1" or "0".</li>
 * <li>GET / POST get|put/settings/healthcare/presence → {"presence", "reason"}.</li>
 * </ul>
 * Refused changes answer {"success": false, "error"}.
 */
public final class SettingsApi {

    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri"};

    /** One user's plan and settings. */
    private static final class Plan {
        final String numberId;
        final Map<String, JSONObject> statuses = new LinkedHashMap<>();
        final Map<String, JSONObject> slots = new LinkedHashMap<>();
        final Map<String, JSONObject> overrides = new LinkedHashMap<>();
        String enabledStatus = "";
        String callForward = "";
        boolean callForwardEnabled;
        int presence;
        String reason = "";

        Plan(String numberId) {
            this.numberId = numberId;
        }
    }

    private final StubBackend backend;
    private final Map<String, Plan> plans = new HashMap<>();

    SettingsApi(StubBackend backend) {
        this.backend = backend;
        backend.route("GET", "get/settings/status_timeslot", call -> {
            Plan plan = plan(call);
            return StubBackend.obj("success", true,
                    "numberStatusList", StubBackend.copies(plan.statuses.values()),
                    "viewableTimeSlots", StubBackend.copies(plan.slots.values()),
                    "userNumber", StubBackend.obj("id", plan.numberId));
        });
        backend.route("POST", "post/settings/status", call -> {
            Plan plan = plan(call);
            JSONObject status = status(call);
            String id = status.optString("value");
            if (id.isEmpty() || plan.statuses.containsKey(id)) {
                id = backend.nextId();
                status.put("value", id);
            }
            plan.statuses.put(id, status);
            return StubBackend.obj("success", true, "id", id);
        });
        backend.route("POST", "put/settings/status", call -> {
            Plan plan = plan(call);
            JSONObject status = status(call);
            if (!plan.statuses.containsKey(status.optString("value"))) {
                return StubBackend.refused("no such status");
            }
            plan.statuses.put(status.getString("value"), status);
            return StubBackend.ok();
        });
        backend.route("POST", "delete/settings/status", call -> {
            Plan plan = plan(call);
            String id = call.param("number_status_id");
            if (plan.statuses.remove(id) == null) {
                return StubBackend.refused("no such status");
            }
            for (JSONObject slot : plan.slots.values()) {
                if (id.equals(slot.optString("number_status_id"))) {
                    unmatch(slot);
                }
            }
            if (id.equals(plan.enabledStatus)) {
                plan.enabledStatus = "";
            }
            return StubBackend.ok();
        });
        backend.route("POST", "post/settings/timeslot", call -> {
            Plan plan = plan(call);
            JSONObject slot = slot(plan, call, backend.nextId());
            plan.slots.put(slot.getString("time_slot_id"), slot);
            return StubBackend.obj("success", true, "id", slot.getString("time_slot_id"));
        });
        backend.route("POST", "put/settings/timeslot", call -> {
            Plan plan = plan(call);
            String id = timeSlot(call).optString("id");
            JSONObject old = plan.slots.get(id);
            if (old == null) {
                return StubBackend.refused("no such time slot");
            }
            JSONObject slot = slot(plan, call, id);
            if (!slot.has("number_status_id") && old.has("number_status_id")) {
                slot.put("number_status_id", old.get("number_status_id"));
                slot.put("time_slot_priority", old.get("time_slot_priority"));
            }
            plan.slots.put(id, slot);
            return StubBackend.ok();
        });
        backend.route("POST", "delete/settings/timeslot", call ->
                plan(call).slots.remove(call.param("time_slot_id")) == null
                        ? StubBackend.refused("no such time slot") : StubBackend.ok());
        backend.route("POST", "put/settings/timeslot/status", call -> {
            Plan plan = plan(call);
            JSONObject slot = plan.slots.get(call.param("time_slot_id"));
            String statusId = call.param("number_status_id");
            if (slot == null || (!statusId.isEmpty() && !plan.statuses.containsKey(statusId))) {
                return StubBackend.refused("no such time slot or status");
            }
            if (statusId.isEmpty()) {
                unmatch(slot);
            } else {
                match(plan, slot, statusId);
            }
            return StubBackend.ok();
        });
        backend.route("POST", "put/settings/timeslot/priority", call -> {
            Plan plan = plan(call);
            JSONArray priorities = StubBackend.parseArray(call.param("priorities"));
            for (int i = 0; i < priorities.length(); i++) {
                JSONObject item = priorities.getJSONObject(i);
                JSONObject slot = plan.slots.get(item.optString("time_slot_id"));
                if (slot == null) {
                    return StubBackend.refused("no such time slot");
                }
                slot.put("time_slot_priority", item.optString("time_slot_priority"));
            }
            return StubBackend.ok();
        });
        backend.route("GET", "get/settings/schedule", call -> {
            JSONArray schedules = schedule(plan(call), Long.parseLong(call.param("start")), Long.parseLong(call.param("end")));
            return StubBackend.obj("success", true, "schedules", schedules, "count", schedules.length());
        });
        backend.route("POST", "post/settings/override", call -> {
            Plan plan = plan(call);
            if (!plan.statuses.containsKey(call.param("number_status_id"))) {
                return StubBackend.refused("no such status");
            }
            String id = backend.nextId();
            JSONObject override = StubBackend.obj("override_id", id, "number_status_id", call.param("number_status_id"),
                    "from", System.currentTimeMillis() / 1000, "until", 0);
            for (String day : DAYS) {
                override.put(day + "_start", StubBackend.number(call.param(day + "_start"), 0));
                override.put(day + "_end", StubBackend.number(call.param(day + "_end"), 0));
            }
            plan.overrides.put(id, override);
            return StubBackend.obj("success", true, "id", id);
        });
        backend.route("POST", "put/settings/override/cancel", call -> {
            if (call.param("override_id").equals("enabled-" + plan(call).enabledStatus)) {
                plan(call).enabledStatus = "";
                return StubBackend.ok();
            }
            JSONObject override = plan(call).overrides.get(call.param("override_id"));
            if (override == null) {
                return StubBackend.refused("no such override");
            }
            override.put("until", System.currentTimeMillis() / 1000);
            return StubBackend.ok();
        });
        backend.route("POST", "delete/settings/override", call -> {
            Plan plan = plan(call);
            String id = call.param("override_id");
            if (id.equals(plan.numberId)) {
                plan.callForward = "";
                return StubBackend.ok();
            }
            return plan.overrides.remove(id) == null ? StubBackend.refused("no such override") : StubBackend.ok();
        });
        backend.route("POST", "put/settings/status/enable", call -> {
            Plan plan = plan(call);
            if (!plan.statuses.containsKey(call.param("number_status_id"))) {
                return StubBackend.refused("no such status");
            }
            plan.enabledStatus = call.param("number_status_id");
            return StubBackend.ok();
        });
        backend.route("POST", "put/settings/status/disable", call -> {
            plan(call).enabledStatus = "";
            return StubBackend.ok();
        });
        backend.route("POST", "put/settings/callforward", call -> {
            Plan plan = plan(call);
            if (!plan.numberId.equals(call.param("user_id"))) {
                return StubBackend.refused("no such numbering id");
            }
            plan.callForward = call.param("number");
            return StubBackend.ok();
        });
        backend.route("GET", "get/settings/callforward", call -> {
            for (StubBackend.User user : backend.users()) {
                if (user.extension.equals(call.param("extension"))) {
                    return StubBackend.obj("success", true, "call_forward", plan(user.username).callForward);
                }
            }
            return StubBackend.refused("no such extension");
        });
        backend.route("GET", "get/settings/callforward/number",
                call -> StubBackend.obj("success", true, "number_id", plan(call).numberId));
        backend.route("GET", "get/settings/user", this::userSettings);
        backend.route("POST", "put/settings/user", call -> {
            plan(call).callForwardEnabled = "1".equals(call.param("call_forward_enabled"));
            return userSettings(call);
        });
        backend.route("GET", "get/settings/healthcare/presence", call -> {
            Plan plan = plan(call);
            return StubBackend.obj("success", true, "presence", plan.presence, "reason", plan.reason);
        });
        backend.route("POST", "put/settings/healthcare/presence", call -> {
            Plan plan = plan(call);
            plan.presence = StubBackend.number(call.param("presence"), 0);
            plan.reason = call.param("reason");
            return StubBackend.ok();
        });
    }

    /** Adds a status to the user's plan (the app's status JSON, "value" its id); returns the id. */
    public String addStatus(String username, JSONObject status) {
        synchronized (backend) {
            JSONObject copy = StubBackend.parse(status.toString());
            String id = copy.optString("value");
            if (id.isEmpty()) {
                id = backend.nextId();
                StubBackend.put(copy, "value", id);
            }
            plan(username).statuses.put(id, copy);
            return id;
        }
    }

    private Plan plan(Call call) {
        return plan(call.user.username);
    }

    private Plan plan(String username) {
        Plan plan = plans.get(username);
        if (plan == null) {
            plan = new Plan(backend.nextId());
            plans.put(username, plan);
        }
        return plan;
    }

    private JSONObject userSettings(Call call) {
        return StubBackend.obj("success", true, "call_forward_enabled", plan(call).callForwardEnabled ? "1" : "0");
    }

    private static JSONObject status(Call call) throws Exception {
        JSONObject status = StubBackend.parse(call.param("number_status"));
        status.getJSONArray("steps");
        status.getJSONArray("busysteps");
        return status;
    }

    private static JSONObject timeSlot(Call call) throws Exception {
        return StubBackend.parse(call.param("time_slot")).getJSONObject("timeSlot");
    }

    /** The stored form of a slot the app sent, under the given id. */
    private static JSONObject slot(Plan plan, Call call, String id) throws Exception {
        JSONObject sent = timeSlot(call);
        JSONObject slot = StubBackend.obj("time_slot_id", id, "slot_name", sent.optString("name"),
                "slot_desc", sent.optString("description"),
                "slot_owner_type", StubBackend.number(sent.optString("owner_type"), 0),
                "slot_details", sent.getJSONArray("detail"));
        String statusId = sent.optString("matching_statusId");
        if (plan.statuses.containsKey(statusId)) {
            match(plan, slot, statusId);
        }
        return slot;
    }

    /** Matches the slot with the status; a slot new to matching comes last in priority. */
    private static void match(Plan plan, JSONObject slot, String statusId) throws Exception {
        if (!slot.has("time_slot_priority")) {
            int last = 0;
            for (JSONObject other : plan.slots.values()) {
                last = Math.max(last, StubBackend.number(other.optString("time_slot_priority"), 0));
            }
            slot.put("time_slot_priority", String.valueOf(last + 1));
        }
        slot.put("number_status_id", statusId);
    }

    private static void unmatch(JSONObject slot) {
        slot.remove("number_status_id");
        slot.remove("time_slot_priority");
    }

    /**
     * The plan's entries between start and end (epoch seconds), ordered by start: each period of a
     * matched slot on each day and each override's hours on the working days it was in force; or,
     * while a status is enabled, only that status, as an override ("enabled-" and its id) of the
     * whole range.
     */
    private static JSONArray schedule(Plan plan, long start, long end) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(start * 1000);
        midnight(day);
        while (day.getTimeInMillis() / 1000 <= end) {
            long dayStart = day.getTimeInMillis() / 1000;
            String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(day.getTime());
            for (JSONObject slot : plan.slots.values()) {
                JSONObject status = plan.statuses.get(slot.optString("number_status_id"));
                JSONArray details = slot.getJSONArray("slot_details");
                for (int i = 0; status != null && i < details.length(); i++) {
                    long[] period = period(details.getJSONObject(i), day);
                    if (period != null) {
                        add(entries, start, end, StubBackend.obj("schedule_id", slot.getString("time_slot_id") + "-" + date + "-" + i,
                                "number_status_id", status.optString("value"), "status_name", status.optString("display"),
                                "time_slot_id", slot.getString("time_slot_id"), "slot_name", slot.optString("slot_name"),
                                "start", dayStart + period[0], "end", dayStart + period[1],
                                "override_id", "", "override_start", 0, "override_end", 0));
                    }
                }
            }
            int weekday = day.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            for (JSONObject override : plan.overrides.values()) {
                JSONObject status = plan.statuses.get(override.optString("number_status_id"));
                if (status == null || weekday < 0 || weekday >= DAYS.length) {
                    continue;
                }
                long from = Math.max(dayStart + 60L * override.getInt(DAYS[weekday] + "_start"), override.getLong("from"));
                long until = dayStart + 60L * override.getInt(DAYS[weekday] + "_end");
                if (override.getLong("until") > 0) {
                    until = Math.min(until, override.getLong("until"));
                }
                if (from < until) {
                    add(entries, start, end, StubBackend.obj("schedule_id", override.getString("override_id") + "-" + date,
                            "number_status_id", status.optString("value"), "status_name", status.optString("display"),
                            "time_slot_id", "", "slot_name", "", "start", from, "end", until,
                            "override_id", override.getString("override_id"), "override_start", from, "override_end", until));
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        JSONObject enabled = plan.statuses.get(plan.enabledStatus);
        if (enabled != null) {
            // an override of the whole range, in place of everything else
            entries.clear();
            entries.add(StubBackend.obj("schedule_id", "enabled-" + plan.enabledStatus,
                    "number_status_id", plan.enabledStatus, "status_name", enabled.optString("display"),
                    "time_slot_id", "", "slot_name", "", "start", start, "end", end,
                    "override_id", "enabled-" + plan.enabledStatus, "override_start", start, "override_end", end));
        }
        entries.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        return new JSONArray(entries);
    }

    /** Adds the entry cut to the range (an override's times too), when anything of it is left. */
    private static void add(List<JSONObject> entries, long start, long end, JSONObject entry) throws Exception {
        long from = Math.max(start, entry.getLong("start"));
        long until = Math.min(end, entry.getLong("end"));
        if (from < until) {
            entry.put("start", from);
            entry.put("end", until);
            if (!entry.optString("override_id").isEmpty()) {
                entry.put("override_start", from);
                entry.put("override_end", until);
            }
            entries.add(entry);
        }
    }

    /**
     * Seconds from midnight when a slot detail begins and ends on the day, or null when it does
     * not apply that day. A detail is a once period ("once_start", "once_end": "yyyy-MM-dd
     * HH:mm:ss") or a time of day ("time": "HH:mm-HH:mm") on every day, on the weekdays of "week"
     * (digits, 0 = Sunday, optionally ":first day"), or on the days of the month in "day" ("1-15")
     * of the months in "month" ("3-6").
     */
    private static long[] period(JSONObject detail, Calendar day) throws ParseException {
        String onceStart = detail.optString("once_start");
        String onceEnd = detail.optString("once_end");
        if (!onceStart.isEmpty() && !onceEnd.isEmpty() && !onceStart.startsWith("0000")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long from = format.parse(onceStart).getTime() / 1000;
            long until = format.parse(onceEnd).getTime() / 1000;
            long dayStart = day.getTimeInMillis() / 1000;
            long begin = Math.max(from, dayStart) - dayStart;
            long finish = Math.min(until, dayStart + 86400) - dayStart;
            return begin < finish ? new long[]{begin, finish} : null;
        }
        String time = detail.optString("time");
        if (!time.contains("-")) {
            return null;
        }
        String days = detail.optString("day");
        String months = detail.optString("month");
        String week = detail.optString("week").split(":")[0];
        if (days.contains("-")) {
            if (!inRange(day.get(Calendar.DAY_OF_MONTH), days)
                    || (months.contains("-") && !inRange(day.get(Calendar.MONTH) + 1, months))) {
                return null;
            }
        } else if (!week.isEmpty() && !week.contains(String.valueOf(day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) {
            return null;
        }
        String[] ends = time.split("-");
        return new long[]{seconds(ends[0]), seconds(ends[1])};
    }

    private static boolean inRange(int value, String range) {
        String[] ends = range.split("-");
        int from = Integer.parseInt(ends[0].trim());
        int to = Integer.parseInt(ends[1].trim());
        return from <= to ? value >= from && value <= to : value >= from || value <= to;
    }

    private static long seconds(String hoursMinutes) {
        String[] parts = hoursMinutes.trim().split(":");
        return Integer.parseInt(parts[0]) * 3600L + Integer.parseInt(parts[1]) * 60L;
    }

    private static void midnight(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
    }
}

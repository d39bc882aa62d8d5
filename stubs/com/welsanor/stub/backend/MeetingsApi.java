// Stand-in for the PBX's HTTP API (see StubBackend): meet-me conference rooms and scheduled
// ("virtual") meetings.
package com.welsanor.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Conference rooms and scheduled meetings. Answers, by path:
 * <ul>
 * <li>GET get/meetme/groups (start, limit) → {"list": [{"id", "name"}]}; GET get/meetme/list →
 * {"list": [{"number", "name", "description", "max_participants", "status", "locked",
 * "participants"}]}; GET get/meetme/participants (number) → {"list": [{"usernum",
 * "calleridname", "calleridnum", "jointime", "muted", "talk", "listen", "isadmin"}]}.</li>
 * <li>POST post/meetme/conference (number, userpin, userpin_confirm, adminpin, adminpin_confirm)
 * makes a room or sets its PINs; post/meetme/participant (number, callee, name) calls the callee
 * into the room (here it joins at once); delete/meetme/participant (number, usernum);
 * post/meetme/recording/start|stop; put/meetme/lock (lock on|off);
 * put/meetme/participant/mute (usernum, mute on|off); put/meetme/muteall|unmuteall (every
 * participant but the admins). Each answers {"success"} and on failure {"msg"}.</li>
 * <li>The event dispatcher's getMeetme → {"m": {number: {"-": {"lock"}, usernum: {the participant
 * as above}}}}; each change of a room is told as the event the PBX sends: MeetmeJoin (Meetme,
 * Usernum, CallerIDname, CallerIDnum, JoinTime, Mute, Talk, Listen, Admin), MeetmeLeave (Meetme,
 * Usernum), MeetmeLock (Meetme, Status on|off), MeetmeMute (Meetme, Usernum, Status on|off).</li>
 * <li>GET get/virtualmeeting/form → {"extension", "conference": [{"value", "label"}] (the rooms),
 * other call targets seeded by field key, "hosts": {username: name}}.</li>
 * <li>POST post/virtualmeeting (the meeting's form fields) → {"success", "id"};
 * POST put/virtualmeeting/{id} replaces it; refused ones answer {"success": false, "msg",
 * "errors": {field: reason}}.</li>
 * <li>GET get/virtualmeeting/{id} → the meeting ("id", "username", "title", "start_time",
 * "stop_time", "access_code", "attendees" with their "id" and "attendee_access_code",
 * "call_type", "call_number", …), 404 when unknown; GET get/virtualmeeting/list (start, limit,
 * username) → {"list", "count"}: the user's meetings by start time.</li>
 * <li>POST post/virtualmeeting/autodialout/{id} → {"success"}: whether the meeting exists.</li>
 * <li>POST delete/virtualmeeting/{id,id…} (noemail) → {"results": [{"id", "success"}]}.</li>
 * </ul>
 */
public final class MeetingsApi {

    /** The form field that carries the number, by call type ("Extension" has none). */
    private static final String[][] CALL_TYPE_FIELDS = {{"Conference", "conference"},
            {"Number", "guestallownumber"}, {"SFBGatewayVMR", "sfbgatewayvmr"}};

    private static final class Room {
        final JSONObject info;
        final Map<String, JSONObject> participants = new LinkedHashMap<>();
        String userPin = "";
        String adminPin = "";
        int lastSeat;

        Room(JSONObject info) {
            this.info = info;
        }
    }

    private final StubBackend backend;
    private final List<JSONObject> groups = new ArrayList<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, JSONArray> targets = new LinkedHashMap<>();
    private final Map<String, JSONObject> meetings = new LinkedHashMap<>();

    MeetingsApi(StubBackend backend) {
        this.backend = backend;
        backend.command("getMeetme", () -> {
            JSONObject state = new JSONObject();
            for (Room room : rooms.values()) {
                JSONObject entry = StubBackend.obj("-", StubBackend.obj("lock", room.info.optBoolean("locked") ? "on" : "off"));
                for (JSONObject participant : room.participants.values()) {
                    StubBackend.put(entry, participant.optString("usernum"), participant);
                }
                StubBackend.put(state, room.info.optString("number"), entry);
            }
            return StubBackend.obj("m", state);
        });
        backend.route("GET", "get/meetme/groups", call -> list(groups, call));
        backend.route("GET", "get/meetme/list", call -> {
            List<JSONObject> list = new ArrayList<>();
            for (Room room : rooms.values()) {
                list.add(StubBackend.put(StubBackend.parse(room.info.toString()), "participants", room.participants.size()));
            }
            return list(list, call);
        });
        backend.route("GET", "get/meetme/participants", call -> {
            Room room = rooms.get(call.param("number"));
            return room == null ? StubBackend.refused("No such conference.")
                    : StubBackend.obj("success", true, "list", StubBackend.copies(room.participants.values()));
        });
        backend.route("POST", "post/meetme/conference", call -> {
            String number = call.param("number");
            if (number.isEmpty()) {
                return StubBackend.refused("The conference needs a number.");
            }
            if (!call.param("userpin").equals(call.param("userpin_confirm"))
                    || !call.param("adminpin").equals(call.param("adminpin_confirm"))) {
                return StubBackend.refused("The PINs do not match.");
            }
            Room room = rooms.get(number);
            if (room == null) {
                room = room(number, number);
            }
            room.userPin = call.param("userpin");
            room.adminPin = call.param("adminpin");
            return StubBackend.ok();
        });
        backend.route("POST", "post/meetme/participant", call -> {
            Room room = rooms.get(call.param("number"));
            if (room == null) {
                return StubBackend.refused("No such conference.");
            }
            if (room.info.getBoolean("locked")) {
                return StubBackend.refused("The conference is locked.");
            }
            int max = room.info.getInt("max_participants");
            if (max > 0 && room.participants.size() >= max) {
                return StubBackend.refused("The conference is full.");
            }
            join(room, call.param("callee"), call.param("name"), false);
            return StubBackend.ok();
        });
        backend.route("POST", "delete/meetme/participant", call -> {
            Room room = rooms.get(call.param("number"));
            if (room == null || room.participants.remove(call.param("usernum")) == null) {
                return StubBackend.refused("No such participant.");
            }
            backend.event(StubBackend.obj("Event", "MeetmeLeave", "Meetme", call.param("number"), "Usernum", call.param("usernum")));
            return StubBackend.ok();
        });
        backend.route("POST", "post/meetme/recording/start", call -> setStatus(call, "recording"));
        backend.route("POST", "post/meetme/recording/stop", call -> setStatus(call, ""));
        backend.route("POST", "put/meetme/lock", call -> {
            Room room = rooms.get(call.param("number"));
            if (room == null) {
                return StubBackend.refused("No such conference.");
            }
            room.info.put("locked", "on".equals(call.param("lock")));
            backend.event(StubBackend.obj("Event", "MeetmeLock", "Meetme", call.param("number"),
                    "Status", "on".equals(call.param("lock")) ? "on" : "off"));
            return StubBackend.ok();
        });
        backend.route("POST", "put/meetme/participant/mute", call -> {
            Room room = rooms.get(call.param("number"));
            JSONObject participant = room == null ? null : room.participants.get(call.param("usernum"));
            if (participant == null) {
                return StubBackend.refused("No such participant.");
            }
            mute(room, participant, "on".equals(call.param("mute")) ? "Yes" : "No");
            return StubBackend.ok();
        });
        backend.route("POST", "put/meetme/muteall", call -> muteAll(call, "Yes"));
        backend.route("POST", "put/meetme/unmuteall", call -> muteAll(call, "No"));

        backend.route("GET", "get/virtualmeeting/form", call -> {
            JSONObject form = StubBackend.obj("success", true, "extension", call.user.extension);
            JSONArray conferences = new JSONArray();
            for (Room room : rooms.values()) {
                conferences.put(StubBackend.obj("value", room.info.getString("number"), "label", room.info.getString("name")));
            }
            form.put("conference", conferences);
            for (Map.Entry<String, JSONArray> entry : targets.entrySet()) {
                JSONArray list = form.optJSONArray(entry.getKey());
                for (int i = 0; i < entry.getValue().length(); i++) {
                    if (list == null) {
                        list = new JSONArray();
                        form.put(entry.getKey(), list);
                    }
                    list.put(entry.getValue().get(i));
                }
            }
            JSONObject hosts = new JSONObject();
            for (StubBackend.User user : backend.users()) {
                hosts.put(user.username, user.displayName());
            }
            form.put("hosts", hosts);
            return form;
        });
        backend.route("POST", "post/virtualmeeting", call -> save(call, backend.nextId()));
        backend.route("POST", "put/virtualmeeting/{id}", call -> {
            if (!meetings.containsKey(call.param("id"))) {
                return StubBackend.obj("success", false, "msg", "No such meeting.");
            }
            return save(call, call.param("id"));
        });
        backend.route("GET", "get/virtualmeeting/{id}", call -> {
            JSONObject meeting = meetings.get(call.param("id"));
            if (meeting == null) {
                throw new StubBackend.Failure(404, "No such meeting.");
            }
            return meeting;
        });
        backend.route("GET", "get/virtualmeeting/list", call -> {
            String username = call.has("username") ? call.param("username") : call.user.username;
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject meeting : meetings.values()) {
                if (username.equals(meeting.optString("username"))) {
                    found.add(meeting);
                }
            }
            found.sort((a, b) -> a.optString("start_time").compareTo(b.optString("start_time")));
            return list(found, call).put("count", found.size());
        });
        backend.route("POST", "post/virtualmeeting/autodialout/{id}",
                call -> StubBackend.obj("success", meetings.containsKey(call.param("id"))));
        backend.route("POST", "delete/virtualmeeting/{ids}", call -> {
            JSONArray results = new JSONArray();
            for (String id : call.param("ids").split(",")) {
                results.put(StubBackend.obj("id", id, "success", meetings.remove(id) != null));
            }
            return StubBackend.obj("results", results);
        });
    }

    public void addConferenceGroup(String id, String name) {
        synchronized (backend) {
            groups.add(StubBackend.obj("id", id, "name", name));
        }
    }

    /** A conference room without PINs. */
    public void addConference(String number, String name) {
        synchronized (backend) {
            room(number, name);
        }
    }

    /** Someone dials into the room; returns the seat (usernum), null when there is no such room. */
    public String joinConference(String number, String callerIdNum, String callerIdName, boolean admin) {
        synchronized (backend) {
            Room room = rooms.get(number);
            return room == null ? null : join(room, callerIdNum, callerIdName, admin);
        }
    }

    /** A call target the meeting form offers under fieldKey ("guestallownumber", "sfbgatewayvmr"). */
    public void addMeetingTarget(String fieldKey, String value, String label) {
        synchronized (backend) {
            targets.computeIfAbsent(fieldKey, key -> new JSONArray()).put(StubBackend.obj("value", value, "label", label));
        }
    }

    private Room room(String number, String name) {
        Room room = new Room(StubBackend.obj("number", number, "name", name, "description", "",
                "max_participants", 0, "status", "", "locked", false));
        rooms.put(number, room);
        return room;
    }

    private String join(Room room, String callerIdNum, String callerIdName, boolean admin) {
        String seat = String.valueOf(++room.lastSeat);
        String joinTime = String.valueOf(System.currentTimeMillis() / 1000);
        room.participants.put(seat, StubBackend.obj("usernum", seat, "calleridname", callerIdName,
                "calleridnum", callerIdNum, "jointime", joinTime,
                "muted", "No", "talk", "Yes", "listen", "Yes", "isadmin", admin ? "Yes" : "No"));
        backend.event(StubBackend.obj("Event", "MeetmeJoin", "Meetme", room.info.optString("number"), "Usernum", seat,
                "CallerIDname", callerIdName, "CallerIDnum", callerIdNum, "JoinTime", joinTime, "Mute", "No",
                "Talk", "Yes", "Listen", "Yes", "Admin", admin ? "Yes" : "No"));
        return seat;
    }

    private void mute(Room room, JSONObject participant, String muted) {
        StubBackend.put(participant, "muted", muted);
        backend.event(StubBackend.obj("Event", "MeetmeMute", "Meetme", room.info.optString("number"),
                "Usernum", participant.optString("usernum"), "Status", "Yes".equals(muted) ? "on" : "off"));
    }

    private JSONObject setStatus(Call call, String status) throws Exception {
        Room room = rooms.get(call.param("number"));
        if (room == null) {
            return StubBackend.refused("No such conference.");
        }
        room.info.put("status", status);
        return StubBackend.ok();
    }

    private JSONObject muteAll(Call call, String muted) throws Exception {
        Room room = rooms.get(call.param("number"));
        if (room == null) {
            return StubBackend.refused("No such conference.");
        }
        for (JSONObject participant : room.participants.values()) {
            if (!"Yes".equals(participant.optString("isadmin"))) {
                mute(room, participant, muted);
            }
        }
        return StubBackend.ok();
    }

    private static JSONObject list(List<JSONObject> items, Call call) {
        int start = Math.min(items.size(), Math.max(0, StubBackend.number(call.param("start"), 0)));
        int limit = StubBackend.number(call.param("limit"), 0);
        int end = limit <= 0 ? items.size() : Math.min(items.size(), start + limit);
        return StubBackend.obj("success", true, "list", StubBackend.copies(items.subList(start, end)));
    }

    /** Checks and stores the meeting the form describes under id. */
    private JSONObject save(Call call, String id) throws Exception {
        JSONObject errors = new JSONObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        if (call.param("title").trim().isEmpty()) {
            errors.put("title", "The title is required.");
        }
        try {
            if (!format.parse(call.param("start_time")).before(format.parse(call.param("stop_time")))) {
                errors.put("stop_time", "The meeting must end after it starts.");
            }
        } catch (ParseException e) {
            errors.put("start_time", "The times must read yyyy-MM-dd HH:mm:ss.");
        }
        JSONArray attendees = StubBackend.parseArray(call.param("attendees"));
        if (attendees.length() == 0) {
            errors.put("attendees", "A meeting needs attendees.");
        }
        String callType = call.has("call_type") ? call.param("call_type") : "Extension";
        String owner = call.has("username") ? call.param("username") : call.user.username;
        StubBackend.User host = backend.user(owner);
        String callNumber = host == null ? "" : host.extension;
        boolean knownType = "Extension".equals(callType);
        for (String[] field : CALL_TYPE_FIELDS) {
            if (field[0].equals(callType)) {
                knownType = true;
                callNumber = call.param(field[1]);
            }
        }
        if (!knownType || callNumber.isEmpty()) {
            errors.put("call_type", "The meeting needs a number to call.");
        }
        if (errors.length() > 0) {
            return StubBackend.obj("success", false, "msg", "The meeting was not saved.", "errors", errors);
        }
        JSONObject old = meetings.get(id);
        String accessCode = old != null ? old.getString("access_code") : code(id);
        for (int i = 0; i < attendees.length(); i++) {
            JSONObject attendee = attendees.getJSONObject(i);
            if (!attendee.has("id")) {
                attendee.put("id", id + "-" + (i + 1));
            }
            attendee.put("attendee_access_code", code(attendee.getString("id")));
        }
        meetings.put(id, StubBackend.obj("id", id, "username", owner, "title", call.param("title"),
                "location", call.param("location"), "company", call.param("company"),
                "description", call.param("description"), "autodialout", "1".equals(call.param("autodialout")),
                "start_time", call.param("start_time"), "stop_time", call.param("stop_time"),
                "access_code", accessCode, "attendees", attendees, "call_type", callType, "call_number", callNumber));
        return StubBackend.obj("success", true, "id", id);
    }

    /** A six-digit code made from the id. */
    private static String code(String id) {
        return String.format(Locale.US, "%06d", Math.floorMod(id.hashCode() * 7919L, 1000000L));
    }
}

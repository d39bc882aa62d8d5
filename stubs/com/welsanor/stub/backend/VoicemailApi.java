// Stand-in for the PBX's HTTP API (see StubBackend): the voicemail boxes and their greetings.
package com.welsanor.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The signed-in user's mailbox. Answers, by path:
 * <ul>
 * <li>GET get/voicemail/list → {"voicemails": [{"voicemailId", "callerName", "callerNumber",
 * "date", "duration", "video", "folder"}]}, newest first.</li>
 * <li>POST post/voicemail/read (voicemailId) moves a message from "INBOX" to "Old"; a second time
 * it answers success false, "Cannot move to the same folder.".</li>
 * <li>POST delete/voicemail/message (voicemailId) removes it; GET get/voicemail/message
 * (voicemailId) → its recording, 404 when unknown.</li>
 * <li>GET get/voicemail/greetings → {"greetings": [{"type", "fileName", "duration"}]};
 * POST post/voicemail/greeting (multipart, the file in the part named after its type: "unavail",
 * "busy", "greet" or "temp") stores one; GET get/voicemail/greeting and POST
 * delete/voicemail/greeting (greetingType) fetch and remove it.</li>
 * </ul>
 */
public final class VoicemailApi {

    private static final String[] GREETING_TYPES = {"unavail", "busy", "greet", "temp"};

    private static final class Box {
        final Map<String, JSONObject> messages = new LinkedHashMap<>();
        final Map<String, byte[]> recordings = new HashMap<>();
        final Map<String, JSONObject> greetings = new LinkedHashMap<>();
        final Map<String, byte[]> greetingFiles = new HashMap<>();
    }

    private final StubBackend backend;
    private final Map<String, Box> boxes = new HashMap<>();

    VoicemailApi(StubBackend backend) {
        this.backend = backend;
        backend.route("GET", "get/voicemail/list", call -> {
            JSONArray list = new JSONArray();
            for (JSONObject message : box(call).messages.values()) {
                list.put(StubBackend.parse(message.toString()));
            }
            return StubBackend.obj("success", true, "voicemails", list);
        });
        backend.route("POST", "post/voicemail/read", call -> {
            JSONObject message = box(call).messages.get(call.param("voicemailId"));
            if (message == null) {
                return StubBackend.refused("No such voicemail.");
            }
            if ("Old".equals(message.optString("folder"))) {
                return StubBackend.refused("Cannot move to the same folder.");
            }
            message.put("folder", "Old");
            return StubBackend.ok();
        });
        backend.route("POST", "delete/voicemail/message", call -> {
            Box box = box(call);
            box.recordings.remove(call.param("voicemailId"));
            return box.messages.remove(call.param("voicemailId")) == null
                    ? StubBackend.refused("No such voicemail.") : StubBackend.ok();
        });
        backend.route("GET", "get/voicemail/message",
                call -> StubBackend.file(box(call).recordings.get(call.param("voicemailId")), "audio/mpeg"));
        backend.route("GET", "get/voicemail/greetings", call ->
                StubBackend.obj("success", true, "greetings", StubBackend.copies(box(call).greetings.values())));
        backend.route("POST", "post/voicemail/greeting", call -> {
            Box box = box(call);
            for (String type : GREETING_TYPES) {
                byte[] file = call.files.get(type);
                if (file != null) {
                    box.greetings.put(type, StubBackend.obj("type", type, "fileName", call.fileNames.get(type), "duration", 0));
                    box.greetingFiles.put(type, file);
                    return StubBackend.ok();
                }
            }
            return StubBackend.refused("No greeting file was sent.");
        });
        backend.route("GET", "get/voicemail/greeting",
                call -> StubBackend.file(box(call).greetingFiles.get(call.param("greetingType")), "audio/mp4"));
        backend.route("POST", "delete/voicemail/greeting", call -> {
            Box box = box(call);
            box.greetingFiles.remove(call.param("greetingType"));
            return box.greetings.remove(call.param("greetingType")) == null
                    ? StubBackend.refused("No such greeting.") : StubBackend.ok();
        });
    }

    /** A new message in the user's inbox; returns its id. */
    public String addVoicemail(String username, String callerName, String callerNumber, long durationSeconds,
                               boolean video, byte[] recording) {
        synchronized (backend) {
            String id = backend.nextId();
            Box box = box(username);
            Map<String, JSONObject> newestFirst = new LinkedHashMap<>();
            newestFirst.put(id, StubBackend.obj("voicemailId", id, "callerName", callerName, "callerNumber", callerNumber,
                    "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
                    "duration", durationSeconds, "video", video, "folder", "INBOX"));
            newestFirst.putAll(box.messages);
            box.messages.clear();
            box.messages.putAll(newestFirst);
            box.recordings.put(id, recording);
            return id;
        }
    }

    /** The stored greeting file of the type ("unavail", "busy", "greet", "temp"), or null. */
    public byte[] greeting(String username, String type) {
        synchronized (backend) {
            return box(username).greetingFiles.get(type);
        }
    }

    private Box box(Call call) {
        return box(call.user.username);
    }

    private Box box(String username) {
        return boxes.computeIfAbsent(username, key -> new Box());
    }
}

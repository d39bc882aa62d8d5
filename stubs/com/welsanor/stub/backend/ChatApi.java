// Stand-in for the PBX's HTTP API (see StubBackend): the chat's HTTP calls (the chat itself is XMPP).
package com.welsanor.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat service's HTTP side. Answers, by path:
 * <ul>
 * <li>POST post/im/login (username, password), no token → the chat's start-up information
 * {"token" (a new app token), "domain", "domains": {}, "username"}; HTTP 401 for wrong
 * credentials.</li>
 * <li>GET get/im/blocklist → {"list": [{"username", "type", "name"}]} of the user.</li>
 * <li>GET get/im/messages → {"private": […], "group": […]}: the messages kept for the user while
 * away ({"fromJid", "toJid", "xml", "time" in seconds, "isRead"}), each handed out once.</li>
 * <li>POST post/im/message/state/single (user, messageId) and post/im/message/state/group (me;
 * messageId, group_id) → {"message": {"msgId", "receivedAt": {user: seconds}, "readAt": {…}}}.</li>
 * <li>POST post/im/group (unique_id, name, member: JSON array, owner) registers a group;
 * post/im/group/member (unique_id; username) adds a member, delete/im/group/member (unique_id,
 * username) removes one, put/im/group/admin (unique_id, username) makes one admin,
 * put/im/group/name (unique_id; name) renames it.</li>
 * <li>POST post/im/sms/account (target, type, name) → {"info": {"username": "sms_" + number}}.</li>
 * <li>POST post/im/attachment (filename, attachmentType; multipart: file) keeps the file under a new id →
 * {"success": true, "fileid"}; GET get/im/attachment (fileid, filename, download) → the file, 404 when
 * unknown.</li>
 * <li>POST post/diagnose (multipart: log, attachment) keeps the report.</li>
 * </ul>
 */
public final class ChatApi {

    private final StubBackend backend;
    /** The PBX's SIP and chat domain; prosody's default virtual host unless set. */
    private String domain = "localhost";
    private final Map<String, List<JSONObject>> blockLists = new HashMap<>();
    private final Map<String, JSONArray> keptMessages = new HashMap<>();
    private final Map<String, JSONObject> messageStates = new HashMap<>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, byte[]> attachments = new HashMap<>();
    private final List<JSONObject> smsAccounts = new ArrayList<>();
    private final List<Call> diagnoses = new ArrayList<>();

    ChatApi(StubBackend backend) {
        this.backend = backend;
        backend.openRoute("POST", "post/im/login", call -> {
            StubBackend.User user = backend.user(call.param("username"));
            if (user == null || !user.password.equals(call.param("password"))) {
                throw new StubBackend.Failure(401, "wrong username or password");
            }
            return StubBackend.obj("success", true, "token", backend.signIn(user.username), "domain", domain,
                    "domains", new JSONObject(), "username", user.username);
        });
        backend.route("GET", "get/im/blocklist", call -> StubBackend.obj("success", true,
                "list", StubBackend.copies(blockLists.getOrDefault(call.user.username, new ArrayList<>()))));
        backend.route("GET", "get/im/messages", call -> {
            JSONArray kept = keptMessages.remove(call.user.username);
            return StubBackend.obj("success", true, "private", kept == null ? new JSONArray() : kept,
                    "group", new JSONArray());
        });
        backend.route("POST", "post/im/message/state/single", this::messageState);
        backend.route("POST", "post/im/message/state/group", this::messageState);
        backend.route("POST", "post/im/group", call -> {
            String id = call.param("unique_id");
            if (id.isEmpty() || groups.containsKey(id)) {
                return StubBackend.refused("the group id is taken");
            }
            JSONArray members = StubBackend.parseArray(call.param("member"));
            groups.put(id, StubBackend.obj("unique_id", id, "name", call.param("name"), "owner", call.param("owner"),
                    "members", members, "admins", new JSONArray().put(call.param("owner"))));
            return StubBackend.ok();
        });
        backend.route("POST", "post/im/group/member", call -> {
            JSONObject group = groups.get(call.param("unique_id"));
            if (group == null) {
                return StubBackend.refused("no such group");
            }
            if (!contains(group.getJSONArray("members"), call.param("username"))) {
                group.getJSONArray("members").put(call.param("username"));
            }
            return StubBackend.ok();
        });
        backend.route("POST", "delete/im/group/member", call -> {
            JSONObject group = groups.get(call.param("unique_id"));
            if (group == null || !contains(group.getJSONArray("members"), call.param("username"))) {
                return StubBackend.refused("no such group member");
            }
            group.put("members", without(group.getJSONArray("members"), call.param("username")));
            group.put("admins", without(group.getJSONArray("admins"), call.param("username")));
            return StubBackend.ok();
        });
        backend.route("POST", "put/im/group/admin", call -> {
            JSONObject group = groups.get(call.param("unique_id"));
            if (group == null || !contains(group.getJSONArray("members"), call.param("username"))) {
                return StubBackend.refused("no such group member");
            }
            if (!contains(group.getJSONArray("admins"), call.param("username"))) {
                group.getJSONArray("admins").put(call.param("username"));
            }
            return StubBackend.ok();
        });
        backend.route("POST", "put/im/group/name", call -> {
            JSONObject group = groups.get(call.param("unique_id"));
            if (group == null || call.param("name").isEmpty()) {
                return StubBackend.refused("no such group or no name");
            }
            group.put("name", call.param("name"));
            return StubBackend.ok();
        });
        backend.route("POST", "post/im/sms/account", call -> {
            String number = call.param("target").replaceAll("[^0-9]", "");
            if (number.isEmpty()) {
                return StubBackend.refused("no number");
            }
            JSONObject account = StubBackend.obj("username", "sms_" + number, "name", call.param("name"));
            smsAccounts.add(account);
            return StubBackend.obj("success", true, "info", account);
        });
        backend.route("POST", "post/im/attachment", call -> {
            byte[] file = call.files.get("file");
            if (file == null) {
                return StubBackend.refused("no file");
            }
            String id = "f" + (attachments.size() + 1);
            attachments.put(id, file);
            return StubBackend.obj("success", true, "fileid", id);
        });
        backend.route("GET", "get/im/attachment",
                call -> StubBackend.file(attachments.get(call.param("fileid")), "application/octet-stream"));
        backend.route("POST", "post/diagnose", call -> {
            diagnoses.add(call);
            return StubBackend.ok();
        });
    }

    String domain() {
        synchronized (this) {
            return domain;
        }
    }

    /**
     * Keeps a one-to-one message for username, as the server does while the user is away: the
     * stanza's XML, sent by fromJid at time (milliseconds).
     */
    public void keepMessage(String username, String fromJid, String toJid, String xml, long time) {
        synchronized (backend) {
            keptMessages.computeIfAbsent(username, u -> new JSONArray()).put(StubBackend.obj(
                    "fromJid", fromJid, "toJid", toJid, "xml", xml, "time", time / 1000.0, "isRead", "0"));
        }
    }

    /** The chat domain the chat login names (the XMPP server's domain). */
    public void setDomain(String domain) {
        synchronized (backend) {
            this.domain = domain;
        }
    }

    /** Blocks address (user, or user@domain) for the user; type is the app's block type name. */
    public void addBlock(String username, String address, String type, String name) {
        synchronized (backend) {
            blockLists.computeIfAbsent(username, key -> new ArrayList<>())
                    .add(StubBackend.obj("username", address, "type", type, "name", name));
        }
    }

    /** Records that user received (and, when read > 0, read) the message, at epoch seconds. */
    public void setMessageState(String messageId, String user, long received, long read) {
        synchronized (backend) {
            JSONObject state = messageStates.computeIfAbsent(messageId, id -> StubBackend.obj("msgId", id,
                    "receivedAt", new JSONObject(), "readAt", new JSONObject()));
            StubBackend.put(state.optJSONObject("receivedAt"), user, received);
            if (read > 0) {
                StubBackend.put(state.optJSONObject("readAt"), user, read);
            }
        }
    }

    public void addAttachment(String fileId, byte[] data) {
        synchronized (backend) {
            attachments.put(fileId, data);
        }
    }

    /** The registered group ("unique_id", "name", "owner", "members", "admins"), or null. */
    public JSONObject group(String id) {
        synchronized (backend) {
            JSONObject group = groups.get(id);
            return group == null ? null : StubBackend.parse(group.toString());
        }
    }

    /** The diagnosis reports received: "log" in the form, the log archive in files. */
    public List<Call> diagnoses() {
        synchronized (backend) {
            return new ArrayList<>(diagnoses);
        }
    }

    private JSONObject messageState(Call call) {
        String id = call.param("messageId");
        JSONObject state = messageStates.get(id);
        return StubBackend.obj("success", true, "message", state != null ? StubBackend.parse(state.toString())
                : StubBackend.obj("msgId", id, "receivedAt", new JSONObject(), "readAt", new JSONObject()));
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONArray without(JSONArray array, String value) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (!value.equals(array.optString(i))) {
                kept.put(array.optString(i));
            }
        }
        return kept;
    }
}

// Stand-in for the PBX's HTTP API (see StubBackend): sessions, passwords, devices, speed dials,
// SIP accounts, pickup prefix, avatars, presence and the alarm and announcement histories.
package com.welsanor.stub.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The user's account on the PBX. Answers, by path:
 * <ul>
 * <li>POST post/auth/login (username, password, method, uuid), no token → {"success", "token",
 * "address", "domain", "version", "firstName", "lastName"} and the features stated for the user (User.settings); a user with a one-time code set gets {"success", "twoFactor", "email",
 * "registrationId"} instead, and POST post/auth/otp (the same plus registrationId, otp) signs in
 * with the right code or answers {"invalidOtp"}. A wrong password answers {"success": false,
 * "error"}. No licence is stated.</li>
 * <li>POST post/api/token/refresh → {"token"}: a new app token; the old one stops working.</li>
 * <li>POST post/user/devices/logout (username) → every session of the user ends.</li>
 * <li>POST post/api/token/request (username, password) → {"token"}: an API token for the
 * signed-in user; POST post/auth/qr/approve (code, uuid) with that token in X-frSIP-API-Token
 * approves the web page's login its QR code names (webLogins()).</li>
 * <li>POST put/user/password (current_password, password, remoteWipe) → the password changes;
 * remoteWipe "1" also ends the user's other sessions; the change is stated as the last one
 * (lastPasswordChange) and no forced reset is left.</li>
 * <li>POST post/user/forgotpassword and tools/resetAclPassword.php (username, email), no token →
 * a reset mail is recorded, or the errors the forgot-password screen knows.</li>
 * <li>GET ws/notifications → the user's notification web socket (StubBackend.notify).</li>
 * <li>POST post/device/register (username, device_name, token, type, enabled) → {"status"} 1 or 0;
 * POST post/device/unregister (device_id) drops the session's registrations.</li>
 * <li>GET get/sip/account (destination, group) → {"id"}: the user's own extension, no temporary
 * credentials.</li>
 * <li>GET get/pickup/prefix (username) → {"prefix"}.</li>
 * <li>GET get/speeddial/personal → the JSON array last stored by POST put/speeddial/personal
 * (data); GET get/speeddial/global → the seeded global array.</li>
 * <li>GET get/alarm/history and get/announcement/history (username, missed, page, offset, limit) →
 * {"list", "count"}, newest first; POST post/announcement/acknowledge (username, id, device_id)
 * marks one read ("missed": "0").</li>
 * <li>POST post/user/avatar (username; the image in the multipart part "file") → the user's new
 * image; GET get/user/avatar (username), no token → the user's image or 404.</li>
 * <li>GET get/presence/status (username) → {"state"}.</li>
 * <li>POST post/user/notification (username, message) → the message is kept for that user
 * (notifications()); an unknown user is refused.</li>
 * </ul>
 */
public final class AccountApi {

    private final StubBackend backend;
    private final Map<String, JSONArray> speedDials = new HashMap<>();
    private final JSONArray globalSpeedDials = new JSONArray();
    private final Map<String, List<JSONObject>> alarms = new HashMap<>();
    private final Map<String, List<JSONObject>> announcements = new HashMap<>();
    /** Push registrations by the app token of the session that made them. */
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    /** Sign-ins waiting for their one-time code. */
    private final List<String> registrations = new ArrayList<>();
    /** Notifications sent to each user: {"from", "message"}. */
    private final Map<String, List<JSONObject>> notifications = new HashMap<>();
    /** API tokens for web logins, to their user. */
    private final Map<String, String> apiTokens = new HashMap<>();
    /** Web logins approved: the page's code to the user who approved it. */
    private final Map<String, String> webLogins = new LinkedHashMap<>();

    AccountApi(StubBackend backend) {
        this.backend = backend;
        backend.openRoute("POST", "post/auth/login", call -> {
            StubBackend.User user = backend.user(call.form.get("username"));
            if (user == null || !user.password.equals(call.form.get("password"))) {
                return StubBackend.refused("Wrong username or password");
            }
            if (user.otp != null) {
                registrations.add(user.username);
                return StubBackend.obj("success", true, "twoFactor", true, "email", user.email,
                        "registrationId", registrations.size());
            }
            return signedIn(user);
        });
        backend.openRoute("POST", "post/auth/otp", call -> {
            StubBackend.User user = backend.user(call.form.get("username"));
            if (user == null || !user.password.equals(call.form.get("password"))) {
                return StubBackend.refused("Wrong username or password");
            }
            return user.otp != null && user.otp.equals(call.form.get("otp"))
                    ? signedIn(user) : StubBackend.obj("success", false, "invalidOtp", true);
        });
        backend.route("POST", "post/api/token/refresh", call -> {
            backend.signOut(call.user.username, call.token);
            return StubBackend.obj("success", true, "token", backend.signIn(call.user.username));
        });
        backend.route("POST", "post/api/token/request", call -> {
            if (!call.user.username.equals(call.param("username")) || !call.user.password.equals(call.param("password"))) {
                return StubBackend.refused("Wrong username or password");
            }
            String token = java.util.UUID.randomUUID().toString();
            apiTokens.put(token, call.user.username);
            return StubBackend.obj("success", true, "token", token);
        });
        backend.route("POST", "post/auth/qr/approve", call -> {
            if (!call.user.username.equals(apiTokens.get(call.header("x-frsip-api-token")))) {
                return StubBackend.refused("Invalid API token");
            }
            webLogins.put(call.param("code"), call.user.username);
            return StubBackend.ok();
        });
        backend.route("POST", "post/user/devices/logout", call -> {
            backend.signOut(call.user.username, null);
            return StubBackend.ok();
        });
        backend.route("POST", "put/user/password", call -> {
            if (!call.param("current_password").equals(call.user.password)) {
                return StubBackend.refused("The current password is not correct.");
            }
            if (call.param("password").isEmpty()) {
                return StubBackend.refused("The new password is empty.");
            }
            call.user.password = call.param("password");
            // the PBX records this change as the last one, with no forced reset left
            StubBackend.put(call.user.settings, "lastPasswordChange",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            call.user.settings.remove("forceResetPassword");
            if ("1".equals(call.param("remoteWipe"))) {
                backend.signOutOthers(call.user.username, call.token);
            }
            return StubBackend.ok();
        });
        backend.openRoute("POST", "post/user/forgotpassword", this::resetPassword);
        backend.openRoute("POST", "tools/resetAclPassword.php", this::resetPassword);
        backend.route("GET", "ws/notifications", call -> backend.notificationSocket(call.user.username));
        backend.route("POST", "post/device/register", call -> {
            boolean enabled = "1".equals(call.param("enabled"));
            devices.put(call.token, StubBackend.obj("username", call.param("username"),
                    "device_name", call.param("device_name"), "token", call.param("token"),
                    "type", call.param("type"), "enabled", enabled));
            return StubBackend.obj("success", true, "status", enabled ? 1 : 0);
        });
        backend.route("POST", "post/device/unregister", call -> {
            devices.remove(call.token);
            return StubBackend.ok();
        });
        backend.route("GET", "get/sip/account", call -> StubBackend.obj("success", true, "id", call.user.extension));
        backend.route("GET", "get/pickup/prefix", call -> {
            StubBackend.User user = call.has("username") ? backend.user(call.param("username")) : call.user;
            if (user == null) {
                return StubBackend.refused("no such user");
            }
            return StubBackend.obj("success", true, "prefix", user.pickupPrefix);
        });
        backend.route("GET", "get/speeddial/personal", call -> {
            JSONArray list = speedDials.get(call.user.username);
            return list == null ? new JSONArray() : list;
        });
        backend.route("GET", "get/speeddial/global", call -> globalSpeedDials);
        backend.route("POST", "put/speeddial/personal", call -> {
            speedDials.put(call.user.username, StubBackend.parseArray(call.param("data")));
            return StubBackend.ok();
        });
        backend.route("GET", "get/alarm/history", call -> page(alarms, call));
        backend.route("GET", "get/announcement/history", call -> page(announcements, call));
        backend.route("POST", "post/announcement/acknowledge", call -> {
            for (JSONObject announcement : list(announcements, call.user.username)) {
                if (announcement.optString("id").equals(call.param("id"))) {
                    announcement.put("missed", "0");
                    return StubBackend.ok();
                }
            }
            return StubBackend.refused("no such announcement");
        });
        backend.route("POST", "post/user/avatar", call -> {
            StubBackend.User user = backend.user(call.param("username"));
            byte[] image = call.files.get("file");
            if (user == null || image == null) {
                return StubBackend.refused(user == null ? "no such user" : "no file");
            }
            user.avatar = image;
            return StubBackend.ok();
        });
        backend.openRoute("GET", "get/user/avatar", call -> {
            StubBackend.User user = backend.user(call.param("username"));
            return StubBackend.file(user == null ? null : user.avatar, "image/png");
        });
        backend.route("POST", "post/user/notification", call -> {
            StubBackend.User user = backend.user(call.param("username"));
            if (user == null) {
                return StubBackend.refused("no such user");
            }
            list(notifications, user.username).add(StubBackend.obj("from", call.user.username,
                    "message", call.param("message")));
            return StubBackend.ok();
        });
        backend.route("GET", "get/presence/status", call -> {
            StubBackend.User user = backend.user(call.param("username"));
            if (user == null) {
                return StubBackend.refused("no such user");
            }
            return StubBackend.obj("success", true, "state", user.presenceState);
        });
    }

    /** The messages sent to the user through post/user/notification, oldest first. */
    public List<String> notifications(String username) {
        synchronized (backend) {
            List<String> messages = new ArrayList<>();
            for (JSONObject notification : list(notifications, username)) {
                messages.add(notification.optString("message"));
            }
            return messages;
        }
    }

    /** A global speed dial, in the JSON the app's speed dial list reads. */
    public synchronized void addGlobalSpeedDial(JSONObject speedDial) {
        globalSpeedDials.put(speedDial);
    }

    /**
     * An alarm for the user (fields alertCode, category, operationCode, alarmConfigID,
     * alarmDescription; "missed" "1" unless given). Returns its id.
     */
    public String addAlarm(String username, JSONObject alarm) {
        return add(alarms, username, alarm);
    }

    /** An announcement to the user (title, content, sender, firstname, lastname). Returns its id. */
    public String addAnnouncement(String username, JSONObject announcement) {
        return add(announcements, username, announcement);
    }

    /** The usernames password reset mails were sent for, oldest first. */
    public List<String> passwordResets() {
        synchronized (backend) {
            return new ArrayList<>(passwordResets);
        }
    }

    /** The web logins approved so far: the page's code to the user who approved it. */
    public Map<String, String> webLogins() {
        synchronized (backend) {
            return new LinkedHashMap<>(webLogins);
        }
    }

    private String add(Map<String, List<JSONObject>> lists, String username, JSONObject item) {
        synchronized (backend) {
            JSONObject copy = StubBackend.parse(item.toString());
            String id = backend.nextId();
            copy.remove("id");
            JSONObject entry = StubBackend.obj("id", id, "time",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), "missed", "1");
            for (java.util.Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                StubBackend.put(entry, key, String.valueOf(copy.opt(key)));
            }
            list(lists, username).add(0, entry);
            return id;
        }
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> lists, String username) {
        return lists.computeIfAbsent(username, key -> new ArrayList<>());
    }

    /** One page of the user's list: from offset (else from page × limit), at most limit entries. */
    private static JSONObject page(Map<String, List<JSONObject>> lists, Call call) {
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject item : list(lists, call.user.username)) {
            if (!"1".equals(call.param("missed")) || "1".equals(item.optString("missed"))) {
                matching.add(item);
            }
        }
        int limit = StubBackend.number(call.param("limit"), matching.size());
        int from = call.has("offset") ? StubBackend.number(call.param("offset"), 0)
                : Math.max(0, StubBackend.number(call.param("page"), 1) - 1) * limit;
        from = Math.min(from, matching.size());
        int to = limit <= 0 ? matching.size() : Math.min(matching.size(), from + limit);
        return StubBackend.obj("success", true, "list", StubBackend.copies(matching.subList(from, to)),
                "count", matching.size());
    }

    private JSONObject resetPassword(Call call) {
        StubBackend.User user = backend.user(call.param("username"));
        if (user == null || (!user.email.isEmpty() && !user.email.equalsIgnoreCase(call.param("email")))) {
            return StubBackend.refused("You have entered an invalid user ID and E-mail address.");
        }
        if (user.email.isEmpty()) {
            return StubBackend.refused("User does not enter the E-mail address, please contact the administrator!");
        }
        passwordResets.add(user.username);
        return StubBackend.ok();
    }

    /**
     * A session for the user: the app token, the host of the SIP and chat services (this
     * machine's) and the domain their accounts are in.
     */
    private JSONObject signedIn(StubBackend.User user) {
        JSONObject answer = StubBackend.obj("success", true, "token", backend.signIn(user.username),
                "address", java.net.InetAddress.getLoopbackAddress().getHostAddress(),
                "domain", backend.chat().domain(), "version", "5.3.3",
                "firstName", user.firstName, "lastName", user.lastName);
        for (java.util.Iterator<String> keys = user.settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            StubBackend.put(answer, key, user.settings.opt(key));
        }
        return answer;
    }
}

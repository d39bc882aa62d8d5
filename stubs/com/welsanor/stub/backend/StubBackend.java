// Stand-in for the PBX's HTTP API (the server the app calls through Volley, Retrofit, OkHttp and
// HttpURLConnection) with its web sockets: our own small working server on the loopback interface,
// over OkHttp's MockWebServer (HTTP, HTTPS with its own certificate, and web socket upgrades).
package com.welsanor.stub.backend;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import unnamed.RequestManager;

/**
 * The PBX's HTTP API as the app's request classes call it: the paths, methods, parameters and JSON
 * answers they use, with what it is sent kept in memory, so a saved contact, status or meeting
 * comes back on the next fetch and a deleted one is gone. Each area lives in its own class
 * (account(), contacts(), settings(), chat(), voicemail(), meetings()), which also lets a test
 * seed what the app only reads (users, voicemails, directory entries…).
 * <p>
 * Calls carry the app token in X-frSIP-App-Token; only tokens this server handed out (signIn, the
 * chat login, a token refresh) are accepted, anything else gets HTTP 401. It grants no licence:
 * no answer states one. Every request received is recorded (requests()).
 * <p>
 * The same API answers over HTTP (getBaseUrl) and over HTTPS (getSecureHost), with a certificate
 * of its own for 127.0.0.1 and localhost (certificate(): only a test's device trusts it). Each
 * serves the notification web socket ws/notifications (the app token names the user; notify()
 * sends it a push). serveEvents() opens the event dispatcher on wss://127.0.0.1:8443/events-USER/,
 * which answers the commands the areas register ({"uuid", "cmd"} → {"uuid", "success", "data"})
 * and sends every socket the events of event().
 */
public final class StubBackend {

    /** A user of the PBX. Tests set the fields they need after addUser. */
    public static final class User {
        public final String username;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String email = "";
        public String mobile = "";
        /** The user's own extension; the username unless set. */
        public String extension;
        /** Feature code to pick up a call ringing in the user's group ("" = none set). */
        public String pickupPrefix = "";
        /** Presence state others see (the codes of frsiplibrary.presence.State; 1 = available). */
        public int presenceState = 1;
        /** Avatar image, null when the user has none. */
        public byte[] avatar;
        /** The one-time code a sign-in must also give (two-factor); null when none is asked. */
        public String otp;
        /**
         * The features the server states for the user in the sign-in answer, none by default:
         * numberingPlan, callParking with parkingSpotStart and parkingSpotEnd, messageArchive,
         * meetMe, changePassword with forceResetPassword, passwordExpiresInDays and
         * lastPasswordChange. No licence is among them.
         */
        public final JSONObject settings = new JSONObject();

        User(String username, String password) {
            this.username = username;
            this.password = password;
            this.extension = username;
        }

        public String displayName() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? username : name;
        }
    }

    interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** An answer that is not 200 JSON: a status, its type and bytes. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown by a handler to answer with an HTTP error and {"success": false, "error": message}. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean open;
        final Handler handler;

        Route(String method, String template, boolean open, Handler handler) {
            this.method = method;
            this.segments = trim(template).split("/");
            this.open = open;
            this.handler = handler;
        }

        /** Number of literal segments matched, or -1 when the path is not this route's. */
        int match(String[] path) {
            if (path.length != segments.length) {
                return -1;
            }
            int literals = 0;
            for (int i = 0; i < path.length; i++) {
                if (segments[i].startsWith("{")) {
                    continue;
                }
                if (!segments[i].equals(path[i])) {
                    return -1;
                }
                literals++;
            }
            return literals;
        }
    }

    /** A socket's listener that keeps the socket in the list while it is open. */
    private class KeptSocket extends WebSocketListener {
        private final List<WebSocket> sockets;

        KeptSocket(List<WebSocket> sockets) {
            this.sockets = sockets;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (StubBackend.this) {
                sockets.add(webSocket);
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            onFailure(webSocket, null, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            synchronized (StubBackend.this) {
                sockets.remove(webSocket);
            }
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<Call> requests = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    /** App token to username. */
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private int lastId = 100;
    /** MockWebServer tells each request on the log; the server records them (requests()). */
    private static final java.util.logging.Logger SERVER_LOG = quiet(java.util.logging.Logger.getLogger(MockWebServer.class.getName()));
    /** The event dispatcher's port, which the app names. */
    private static final int EVENTS_PORT = 8443;
    /** The event dispatcher's commands by name. */
    private final Map<String, Supplier<JSONObject>> commands = new LinkedHashMap<>();
    /** Open notification sockets by username; open event sockets. */
    private final Map<String, List<WebSocket>> notificationSockets = new LinkedHashMap<>();
    private final List<WebSocket> eventSockets = new ArrayList<>();
    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build();
    private MockWebServer server;
    private MockWebServer secureServer;
    private MockWebServer eventServer;

    private final AccountApi account = new AccountApi(this);
    private final ContactsApi contacts = new ContactsApi(this);
    private final SettingsApi settings = new SettingsApi(this);
    private final ChatApi chat = new ChatApi(this);
    private final VoicemailApi voicemail = new VoicemailApi(this);
    private final MeetingsApi meetings = new MeetingsApi(this);

    /** Starts on 127.0.0.1 (the loopback address), HTTP and HTTPS each on a free port. */
    public synchronized StubBackend start() throws IOException {
        server = listen(false, 0);
        secureServer = listen(true, 0);
        return this;
    }

    /** Opens the event dispatcher's socket on port 8443, where the app looks for it. */
    public synchronized StubBackend serveEvents() throws IOException {
        eventServer = listen(true, EVENTS_PORT);
        return this;
    }

    private MockWebServer listen(boolean secure, int port) throws IOException {
        MockWebServer listener = new MockWebServer();
        if (secure) {
            listener.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                    .sslSocketFactory(), false);
            listener.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        listener.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (port != EVENTS_PORT) {
                    return serve(request);
                }
                return request.getPath().startsWith("/events-") ? eventSocket() : new MockResponse().setResponseCode(404);
            }
        });
        listener.start(InetAddress.getLoopbackAddress(), port);
        return listener;
    }

    private static java.util.logging.Logger quiet(java.util.logging.Logger logger) {
        logger.setLevel(java.util.logging.Level.WARNING);
        return logger;
    }

    /** "http://127.0.0.1:PORT/", the address the login's server field takes. */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/";
    }

    /** "127.0.0.1:PORT" of the HTTPS API: a server typed without a scheme is reached over HTTPS. */
    public String getSecureHost() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + secureServer.getPort();
    }

    /** The HTTPS certificate, which the device must trust to reach the server over HTTPS. */
    public X509Certificate certificate() {
        return certificate.certificate();
    }

    public synchronized void stop() {
        for (MockWebServer listener : new MockWebServer[]{server, secureServer, eventServer}) {
            try {
                if (listener != null) {
                    listener.shutdown();
                }
            } catch (IOException e) {
                // It is closed either way.
            }
        }
        server = secureServer = eventServer = null;
    }

    /**
     * Sends a push to every notification socket the user has open; false when none is.
     */
    public synchronized boolean notify(String username, JSONObject push) {
        List<WebSocket> sockets = notificationSockets.get(username);
        boolean sent = false;
        for (WebSocket socket : sockets == null ? Collections.<WebSocket>emptyList() : sockets) {
            sent |= socket.send(push.toString());
        }
        return sent;
    }

    /** Whether an event socket is open. */
    public synchronized boolean hasEventSocket() {
        return !eventSockets.isEmpty();
    }

    public AccountApi account() {
        return account;
    }

    public ContactsApi contacts() {
        return contacts;
    }

    public SettingsApi settings() {
        return settings;
    }

    public ChatApi chat() {
        return chat;
    }

    public VoicemailApi voicemail() {
        return voicemail;
    }

    public MeetingsApi meetings() {
        return meetings;
    }

    /** Every request received so far, oldest first. */
    public synchronized List<Call> requests() {
        return new ArrayList<>(requests);
    }

    /** The latest request to path (below the API root), or null. */
    public synchronized Call lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(trim(path))) {
                return requests.get(i);
            }
        }
        return null;
    }

    public synchronized User addUser(String username, String password) {
        User user = new User(username, password);
        users.put(username, user);
        return user;
    }

    public synchronized User user(String username) {
        return users.get(username);
    }

    synchronized Collection<User> users() {
        return new ArrayList<>(users.values());
    }

    /**
     * Opens a session for the user and returns its app token, as a sign-in does. The user is made
     * (without password) when the server does not know it yet.
     */
    public synchronized String signIn(String username) {
        if (!users.containsKey(username)) {
            addUser(username, "");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return token;
    }

    /**
     * Signs the user in and stores what the login stores for the app to reach this server: the
     * server address, the app token and the signed-in username.
     */
    public String signIn(Context context, String username) {
        String token = signIn(username);
        RequestManager.setHttpsAddress(context, getBaseUrl());
        RequestManager.getInstance(context).setAppToken(token);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.welsanor.frsiplibrary.profile.Profile.USERNAME", username).apply();
        return token;
    }

    /** Ends one session (token null: every session of the user). */
    synchronized void signOut(String username, String token) {
        Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(username) && (token == null || entry.getKey().equals(token))) {
                it.remove();
            }
        }
    }

    /** Ends every session of the user but the one of keepToken. */
    synchronized void signOutOthers(String username, String keepToken) {
        tokens.entrySet().removeIf(entry -> entry.getValue().equals(username) && !entry.getKey().equals(keepToken));
    }

    synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, false, handler));
    }

    /** A command the event dispatcher answers with the data the supplier gives. */
    void command(String name, Supplier<JSONObject> data) {
        commands.put(name, data);
    }

    /** Sends the event to every open event socket. */
    synchronized void event(JSONObject event) {
        for (WebSocket socket : eventSockets) {
            socket.send(event.toString());
        }
    }

    /** A route that needs no app token (sign-in, password reset, public images). */
    void openRoute(String method, String template, Handler handler) {
        routes.add(new Route(method, template, true, handler));
    }

    /** A JSON object of the given keys and values, in that order. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** object.put without the checked exception. */
    static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new Failure(400, "not JSON: " + text);
        }
    }

    static JSONArray parseArray(String text) {
        try {
            return new JSONArray(text.isEmpty() ? "[]" : text);
        } catch (JSONException e) {
            throw new Failure(400, "not a JSON array: " + text);
        }
    }

    static JSONObject ok() {
        return obj("success", true);
    }

    /** A refused change: HTTP 200 with success false and the reason under "error" and "msg". */
    static JSONObject refused(String reason) {
        return obj("success", false, "error", reason, "msg", reason);
    }

    static Reply file(byte[] data, String type) {
        if (data == null) {
            throw new Failure(404, "not found");
        }
        return new Reply(200, type, data);
    }

    /** A copy of each object of the collection. */
    static JSONArray copies(Collection<JSONObject> objects) {
        JSONArray array = new JSONArray();
        for (JSONObject object : objects) {
            array.put(parse(object.toString()));
        }
        return array;
    }

    static int number(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static String trim(String path) {
        String trimmed = path;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    private MockResponse serve(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        Object result;
        try {
            Map<String, String> headers = new LinkedHashMap<>();
            for (String name : request.getHeaders().names()) {
                headers.put(name.toLowerCase(Locale.ROOT), request.getHeader(name));
            }
            Call call = new Call(request.getMethod(), trim(String.join("/", url.pathSegments())),
                    url.encodedQuery(), headers, request.getBody().readByteArray());
            result = answer(call);
        } catch (RuntimeException e) {
            result = json(500, refused(String.valueOf(e)));
        }
        if (result instanceof MockResponse) {
            return (MockResponse) result;
        }
        Reply reply = (Reply) result;
        boolean head = "HEAD".equals(request.getMethod());
        return new MockResponse().setResponseCode(reply.status).setHeader("Content-Type", reply.type)
                .setBody(new Buffer().write(head ? new byte[0] : reply.body));
    }

    /** The upgrade to a notification socket of the user. */
    synchronized MockResponse notificationSocket(String username) {
        return new MockResponse().withWebSocketUpgrade(
                new KeptSocket(notificationSockets.computeIfAbsent(username, key -> new ArrayList<>())));
    }

    private MockResponse eventSocket() {
        return new MockResponse().withWebSocketUpgrade(new KeptSocket(eventSockets) {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                synchronized (StubBackend.this) {
                    JSONObject command = parse(text);
                    Supplier<JSONObject> data = commands.get(command.optString("cmd"));
                    JSONObject reply = data == null ? refused("unknown command") : obj("success", true, "data", data.get());
                    webSocket.send(put(reply, "uuid", command.opt("uuid")).toString());
                }
            }
        });
    }

    private synchronized Object answer(Call call) {
        requests.add(call);
        String[] path = call.path.split("/");
        Route best = null;
        int bestScore = -1;
        boolean otherMethod = false;
        for (Route route : routes) {
            int score = route.match(path);
            if (score < 0) {
                continue;
            }
            if (!route.method.equals(call.method)) {
                otherMethod = true;
            } else if (score > bestScore) {
                best = route;
                bestScore = score;
            }
        }
        if (best == null) {
            return json(otherMethod ? 405 : 404, refused(otherMethod ? "method not allowed" : "no such call"));
        }
        for (int i = 0; i < path.length; i++) {
            if (best.segments[i].startsWith("{")) {
                call.pathParams.put(best.segments[i].substring(1, best.segments[i].length() - 1), path[i]);
            }
        }
        call.token = call.header("X-frSIP-App-Token");
        String username = tokens.get(call.token);
        call.user = username == null ? null : users.get(username);
        if (!best.open && call.user == null) {
            return json(401, refused("invalid app token"));
        }
        try {
            Object result = best.handler.handle(call);
            if (result instanceof Reply || result instanceof MockResponse) {
                return result;
            }
            return new Reply(200, "application/json; charset=utf-8", String.valueOf(result).getBytes(StandardCharsets.UTF_8));
        } catch (Failure failure) {
            return json(failure.status, refused(failure.getMessage()));
        } catch (Exception e) {
            return json(400, refused(String.valueOf(e.getMessage())));
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}

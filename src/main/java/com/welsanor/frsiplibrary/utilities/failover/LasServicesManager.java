/*
 * A single shared instance opens at most one OkHttp web socket at a time. It turns each text frame
 * into an index and posts it as a SwitchEvent to the main thread, where every registered listener
 * is called in turn. The socket field is the shared state, guarded by the instance lock. start
 * does nothing while it is set. A failure, a closing or stop clears it, and only a later start
 * opens a new socket.
 */
package com.welsanor.frsiplibrary.utilities.failover;

import android.os.Handler;
import android.os.Looper;

import com.welsanor.frsiplibrary.applications.FrsipApplication;
import com.welsanor.frsiplibrary.profile.Profile;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import unnamed.Logger;

/**
 * Keeps a web socket open to the server's local application service, which tells which of the
 * user's servers is active. Each announced index is handed to the switch listeners (the messaging
 * service moves its XMPP connection to that server's port).
 */
public final class LasServicesManager {

    /**
     * Created lazily by getInstance under the class lock, then kept for the life of the process.
     */
    private static LasServicesManager instance;

    /**
     * Listeners run on the main thread, not on the OkHttp thread that delivers the frames.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SwitchEvents switchEvents = new SwitchEvents();
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Null before start, after stop, and after the current socket failed or closed.
     */
    private WebSocket webSocket;

    public interface SwitchListener {
        void onSwitch(SwitchEvent event);
    }

    public static final class SwitchEvent {
        private final int index;

        public SwitchEvent(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static final class SwitchEvents {
        /**
         * fire iterates a snapshot, so a listener may add or remove listeners inside onSwitch.
         * Adding the same listener twice makes it be called twice, and remove drops one
         * occurrence.
         */
        private final List<SwitchListener> listeners = new CopyOnWriteArrayList<>();

        public void addSwitchListener(SwitchListener listener) {
            listeners.add(listener);
        }

        public void removeSwitchListener(SwitchListener listener) {
            listeners.remove(listener);
        }

        void fire(SwitchEvent event) {
            for (SwitchListener listener : listeners) {
                listener.onSwitch(event);
            }
        }
    }

    private LasServicesManager() {
    }

    public static synchronized LasServicesManager getInstance() {
        if (instance == null) {
            instance = new LasServicesManager();
        }
        return instance;
    }

    public SwitchEvents getSwitchEvents() {
        return switchEvents;
    }

    public synchronized void start(FrsipApplication application) {
        // A second start while a socket is set keeps the old socket, so an address or user name
        // changed since then applies only after stop and start.
        if (webSocket != null) {
            return;
        }
        String url = FrsipApplication.buildLasWebSocketUrl(Profile.getPrimaryAddress(application), Profile.getUsername(application));
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String text) {
                Integer index = parseIndex(text);
                if (index != null) {
                    handler.post(() -> switchEvents.fire(new SwitchEvent(index)));
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Logger.warn("IM-LasServicesManager: %s", t.toString());
                // Clearing through clearSocket lets the next start open a new socket.
                clearSocket(socket);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                clearSocket(socket);
            }
        });
    }

    private synchronized void clearSocket(WebSocket socket) {
        // Compared by identity, so a late callback from a socket that stop already replaced cannot
        // null a newer socket.
        if (webSocket == socket) {
            webSocket = null;
        }
    }

    public synchronized void stop() {
        if (webSocket != null) {
            // Code 1000 is a normal closure. Nulling the field at once makes the later onClosed of
            // this socket find a different value and change nothing.
            webSocket.close(1000, null);
            webSocket = null;
        }
    }

    /**
     * The service sends the active index as a number or as {"index": n}.
     */
    static Integer parseIndex(String text) {
        try {
            String trimmed = text.trim();
            // For example, " 2 " gives 2 and {"index": 3} gives 3. "abc" or {"idx": 1} throws
            // inside the try, and so does null text, so each of these yields null and nothing is
            // fired.
            return trimmed.startsWith("{") ? new JSONObject(trimmed).getInt("index") : Integer.parseInt(trimmed);
        } catch (Exception e) {
            Logger.warn("IM-LasServicesManager: ignoring message %s", text);
            return null;
        }
    }
}

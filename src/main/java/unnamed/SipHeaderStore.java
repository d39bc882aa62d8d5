/*
 * Holds two tables of values keyed by the remote number, one for custom headers and one for caller
 * information, in a single shared instance. Both tables are written through put, which creates a
 * number's inner map on first use and locks the outer map it writes. getHeader reads under that
 * same lock.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Custom SIP headers of the current calls, kept by the remote party's number: how to ring, the
 * caller's pages, and the caller information shown on the call screen.
 */
public final class SipHeaderStore {

    private static final SipHeaderStore instance = new SipHeaderStore();
    private final Map<String, Map<String, String>> headers = new HashMap<>();
    private final Map<String, Map<String, String>> callerInfo = new HashMap<>();

    private SipHeaderStore() {
    }

    public static SipHeaderStore getInstance() {
        return instance;
    }

    private static void put(Map<String, Map<String, String>> store, String number, String name, String value) {
        // Locking the outer map also guards its inner maps, because they are reached only inside
        // this lock.
        synchronized (store) {
            Map<String, String> values = store.get(number);
            if (values == null) {
                values = new HashMap<>();
                store.put(number, values);
            }
            // A null value is stored as "", so getHeader gives "" both for a header that was never
            // stored and for one stored as null.
            values.put(name, value == null ? "" : value);
        }
    }

    /**
     * A header the call did not carry is stored as "".
     */
    public void putHeader(String number, String name, String value) {
        put(headers, number, name, value);
    }

    /**
     * "" when the call from that number did not carry the header.
     */
    public String getHeader(String number, String name) {
        synchronized (headers) {
            Map<String, String> values = headers.get(number);
            String value = values != null ? values.get(name) : null;
            return value != null ? value : "";
        }
    }

    public void putCallerInfo(String number, String name, String value) {
        put(callerInfo, number, name, value);
    }
}

// Stand-in for the org.linphone.core SDK: SIP URI parser and printer (our own code, no media, no network).
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A SIP address: optional display name, scheme (sip or sips), optional username, host, optional
 * port and URI parameters such as transport. Accepted forms are {@code sip:user@host:port;k=v},
 * {@code <sip:...>}, {@code Name <sip:...>} and {@code "Name" <sip:...>}.
 */
final class AddressImpl implements Address {
    private String displayName;
    private String scheme;
    String username;
    private String host;
    private int port;
    private final Map<String, String> params = new LinkedHashMap<>();

    private AddressImpl() {
    }

    /** Returns the parsed address, or null when the text is not a SIP address. */
    static AddressImpl parse(String text) {
        if (text == null) {
            return null;
        }
        String uri = text.trim();
        AddressImpl address = new AddressImpl();
        int open = uri.indexOf('<');
        if (open >= 0) {
            int close = uri.lastIndexOf('>');
            if (close < open || !uri.substring(close + 1).trim().isEmpty()) {
                return null;
            }
            String name = uri.substring(0, open).trim();
            if (name.startsWith("\"")) {
                if (name.length() < 2 || !name.endsWith("\"")) {
                    return null;
                }
                name = name.substring(1, name.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            } else if (name.indexOf('"') >= 0) {
                return null;
            }
            address.displayName = name.isEmpty() ? null : name;
            uri = uri.substring(open + 1, close).trim();
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        if (lower.startsWith("sips:")) {
            address.scheme = "sips";
        } else if (lower.startsWith("sip:")) {
            address.scheme = "sip";
        } else {
            return null;
        }
        String rest = uri.substring(address.scheme.length() + 1);
        // A '?' headers part makes the text invalid here, though SIP URIs allow headers and the
        // SDK parses them.
        if (rest.isEmpty() || containsAny(rest, " \t<>\"?")) {
            return null;
        }
        String[] parts = rest.split(";", -1);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            int equals = parts[i].indexOf('=');
            if (equals == 0) {
                return null;
            }
            String name = equals < 0 ? parts[i] : parts[i].substring(0, equals);
            address.params.put(name.toLowerCase(Locale.ROOT), equals < 0 ? null : parts[i].substring(equals + 1));
        }
        String hostPort = parts[0];
        int at = hostPort.lastIndexOf('@');
        if (at >= 0) {
            String user = hostPort.substring(0, at);
            int colon = user.indexOf(':');
            if (colon >= 0) {
                // A password after the colon is dropped here; the SDK's parser keeps it in the
                // address.
                user = user.substring(0, colon);
            }
            if (user.isEmpty()) {
                return null;
            }
            address.username = user;
            hostPort = hostPort.substring(at + 1);
        }
        String portText = null;
        if (hostPort.startsWith("[")) {
            int close = hostPort.indexOf(']');
            if (close < 0) {
                return null;
            }
            // Text between the brackets is taken as the host unchecked; the SDK accepts only an
            // IPv6 reference there.
            address.host = hostPort.substring(0, close + 1);
            String after = hostPort.substring(close + 1);
            if (after.startsWith(":")) {
                portText = after.substring(1);
            } else if (!after.isEmpty()) {
                return null;
            }
        } else {
            int colon = hostPort.indexOf(':');
            address.host = colon < 0 ? hostPort : hostPort.substring(0, colon);
            portText = colon < 0 ? null : hostPort.substring(colon + 1);
            if (!isHostName(address.host)) {
                return null;
            }
        }
        if (address.host.isEmpty()) {
            return null;
        }
        if (portText != null) {
            if (portText.isEmpty() || portText.length() > 5 || !portText.chars().allMatch(Character::isDigit)) {
                return null;
            }
            address.port = Integer.parseInt(portText);
            if (address.port < 1 || address.port > 65535) {
                return null;
            }
        }
        return address;
    }

    private static boolean containsAny(String text, String characters) {
        for (int i = 0; i < characters.length(); i++) {
            if (text.indexOf(characters.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHostName(String host) {
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '.' && c != '-' && c != '_') {
                return false;
            }
        }
        return true;
    }

    @Override
    public String asString() {
        if (displayName == null) {
            return asStringUriOnly();
        }
        String quoted = displayName.replace("\\", "\\\\").replace("\"", "\\\"");
        return "\"" + quoted + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String asStringUriOnly() {
        StringBuilder uri = new StringBuilder(scheme).append(':');
        if (username != null) {
            uri.append(username).append('@');
        }
        uri.append(host);
        if (port > 0) {
            uri.append(':').append(port);
        }
        for (Map.Entry<String, String> param : params.entrySet()) {
            uri.append(';').append(param.getKey());
            if (param.getValue() != null) {
                uri.append('=').append(param.getValue());
            }
        }
        return uri.toString();
    }

    @Override
    public void setTransport(TransportType transport) {
        params.put("transport", transport.name().toLowerCase(Locale.ROOT));
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int setDisplayName(String displayName) {
        this.displayName = displayName == null || displayName.isEmpty() ? null : displayName;
        return 0;
    }

    @Override
    public String getDomain() {
        return host;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public AddressImpl clone() {
        AddressImpl copy = new AddressImpl();
        copy.displayName = displayName;
        copy.scheme = scheme;
        copy.username = username;
        copy.host = host;
        copy.port = port;
        copy.params.putAll(params);
        return copy;
    }

    @Override
    public String toString() {
        return asString();
    }
}

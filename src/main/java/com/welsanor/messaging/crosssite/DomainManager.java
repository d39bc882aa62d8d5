/*
 * Keeps a mapping from cross-site server names to XMPP domains, plus a local host name, in a
 * private SharedPreferences file, and answers lookups in both directions. saveDomains stores each
 * pair as a "server:domain" string in one string set, and getDomainMap splits the pairs back into
 * a map. getDomainMap throws CrossSiteUnavailableException when the set is empty, and each lookup
 * catches that and falls back to the local host, the default conference domain or "". The static
 * methods on DomainManager delegate unchanged to the shared Companion instance.
 */
package com.welsanor.messaging.crosssite;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import unnamed.DomainUtils;
import kotlin.text.StringsKt;

public final class DomainManager {

    /**
     * A single shared instance that every static method below calls into.
     */
    public static final Companion Companion = new Companion();

    public static final String buildConferenceAddress(Context context, String name, String serverName) {
        return Companion.buildConferenceAddress(context, name, serverName);
    }

    public static final String getLocalServerName(Context context) {
        return Companion.getLocalServerName(context);
    }

    public static final boolean isLocalServer(Context context, String serverName) {
        return Companion.isLocalServer(context, serverName);
    }

    public static final String buildServerAddress(Context context, String name, String serverName) {
        return Companion.buildServerAddress(context, name, serverName);
    }

    public static final String getServerDomain(Context context, String key) {
        return Companion.getServerDomain(context, key);
    }

    public static final String getConferenceDomain(Context context, String key) {
        return Companion.getConferenceDomain(context, key);
    }

    public static final String getServerNameForDomain(Context context, String domain) {
        return Companion.getServerNameForDomain(context, domain);
    }

    public static final String getServerNameForConferenceDomain(Context context, String domain) {
        return Companion.getServerNameForConferenceDomain(context, domain);
    }

    public static final boolean hasDomains(Context context) {
        return Companion.hasDomains(context);
    }

    public static final boolean isLocalDomain(Context context, String domain) {
        return Companion.isLocalDomain(context, domain);
    }

    /**
     * The local server's name among the cross-site servers; "" when there are none.
     */
    public static final String getServerName(Context context) {
        return Companion.getLocalServerName(context);
    }

    public static final boolean containsServer(Context context, String serverName) {
        return Companion.containsServer(context, serverName);
    }

    /**
     * Signals that no server-to-domain pairs are stored. It is thrown only by getDomainMap and
     * caught by the lookup methods.
     */
    public static final class CrossSiteUnavailableException extends Exception {}
    /**
     * Reads and writes the mapping between cross-site server names and their domains.
     */
    public static final class Companion {

        public Companion() {}

        public final String getConferenceDomain(Context context, String key) {
            try {
                // Example: with {"east" to "a.example"} stored, key "east" gives
                // "conference.a.example"; an unknown key gives "conference." plus the local host.
                // The map is read from preferences twice per successful lookup.
                if (getDomainMap(context).containsKey(key)) {
                    return "conference." + getDomainMap(context).get(key);
                } else return getDefaultConferenceDomain(context);
            } catch (CrossSiteUnavailableException e) {
                return getDefaultConferenceDomain(context);
            }
        }

        public final String buildConferenceAddress(Context context, String name, String serverName) {
            return name + "@" + getConferenceDomain(context, serverName);
        }

        public final String getServerDomain(Context context, String key) {
            try {
                if (getDomainMap(context).containsKey(key)) {
                    return String.valueOf(getDomainMap(context).get(key));
                } return getLocalHost(context);
            } catch (CrossSiteUnavailableException e) {
                return getLocalHost(context);
            }
        }

        public final String buildServerAddress(Context context, String name, String serverName) {
            return name + "@" + getServerDomain(context, serverName);
        }

        public final String buildAddressFromDomain(Context context, String name, String domain) {
            // The result joins the name with the server name found for the domain, not with the
            // domain itself. For the local domain that lookup gives "", so the result is "name@".
            return name + "@" + getServerNameForDomain(context, domain);
        }

        public final String getLocalServerName(Context context) {
            String domain = DomainUtils.getDomain(context);
            String localServer = "";
            try {
                // Every entry is checked, and the last matching key wins. Because HashMap order is
                // unspecified, which key wins is not defined when two servers share the local
                // domain.
                for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (Objects.equals(value, domain)) {
                        localServer = key;
                    }
                }
            } catch (CrossSiteUnavailableException e) {
                localServer = "";
            }
            return localServer;
        }

        public final String getServerNameForDomain(Context context, String domain) {
            // Every occurrence of "conference." is removed, case-sensitively, so a conference
            // domain and its plain domain resolve to the same server.
            domain = StringsKt.replace(domain, "conference.", "", false);
            String server = "";
            try {
                // Local domains map to "" rather than to a named server, even when a stored entry
                // points at the local domain.
                if (!isLocalDomain(context, domain)) {
                    for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (Objects.equals(value, domain)) {
                            server = key;
                        }
                    }
                }
            } catch (CrossSiteUnavailableException e) {
                server = "";
            }
            return server;
        }

        public final String getServerNameForConferenceDomain(Context context, String domain) {
            return getServerNameForDomain(context, StringsKt.replace(domain, "conference.", "", false));
        }

        public final String getLocalHost(Context context) {
            // "localhost" is the fallback until setLocalHost has stored a value.
            return String.valueOf(getDomainPreferences(context).getString("com.welsanor.messaging.crosssite.DomainManager.LOCAL_HOST", "localhost"));
        }

        public final String getDefaultConferenceDomain(Context context) {
            return "conference." + getLocalHost(context);
        }

        public final ArrayList<String> getDomainKeys(Context context) {
            ArrayList<String> domainKeys = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                    domainKeys.add(entry.getKey());
                }
            } catch (CrossSiteUnavailableException e) {}
            return domainKeys;
        }

        public final ArrayList<String> getMappedDomains(Context context) {
            ArrayList<String> domainKeys = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : getDomainMap(context).entrySet()) {
                    domainKeys.add(entry.getValue());
                }
            } catch (CrossSiteUnavailableException e) {}
            return domainKeys;
        }

        public final HashMap<String, String> getDomainMap(Context context) throws CrossSiteUnavailableException {
            SharedPreferences prefs = getDomainPreferences(context);
            Set<String> domains = prefs.getStringSet("com.welsanor.messaging.crosssite.DomainManager.DOMAIN", new HashSet<>());
            // An absent or empty set counts as "no cross-site setup", and every caller turns the
            // exception into a fallback value.
            if (domains == null || domains.size() == 0 || domains.isEmpty()) throw new CrossSiteUnavailableException();
            HashMap<String, String> mappedDomains = new HashMap();
            for (String string : domains) {
                Objects.requireNonNull(string);
                // Each entry is split on every ':', and only the first two pieces are kept, so
                // "east:a.example" becomes the key "east" and the value "a.example". An entry with
                // no ':' makes get(1) throw IndexOutOfBoundsException.
                mappedDomains.put(StringsKt.split(string, new String[]{":"}, false, 0).get(0),
                        StringsKt.split(string, new String[]{":"}, false, 0).get(1));
            }
            return mappedDomains;
        }

        public final SharedPreferences getDomainPreferences(Context context) {
            return context.getSharedPreferences("com.welsanor.messaging.crosssite.DomainManager.DOMAIN_SHARED_PREFS", Context.MODE_PRIVATE);
        }

        public final SharedPreferences.Editor getPreferencesEditor(Context context) {
            return getDomainPreferences(context).edit();
        }

        public final boolean hasDomains(Context context) {
            Set<String> domains = getDomainPreferences(context).getStringSet("com.welsanor.messaging.crosssite.DomainManager.DOMAIN", new HashSet<>());
            boolean hasDomains = false;
            // Unlike getDomainMap, this only checks that the stored set is non-empty and never
            // throws.
            if (domains != null && domains.size() > 0) hasDomains = true;
            return hasDomains;
        }

        public final boolean containsServer(Context context, String serverName) {
            ArrayList<String> domainKeys = getDomainKeys(context);
            boolean containsServer = false;
            for (String key : domainKeys) {
                // Server names are compared ignoring case. The result is false when no domains are
                // stored, because getDomainKeys then returns an empty list.
                if (StringsKt.equals(key, serverName, true)) {
                    containsServer = true;
                }
            }
            return containsServer;
        }

        public final boolean isLocalDomain(Context context, String domain) {
            if (Objects.equals(DomainUtils.getDomain(context), domain)) {
                return true;
            }
            // Both the bare local domain and its "conference." form count as local.
            return Objects.equals("conference." + DomainUtils.getDomain(context), domain);
        }

        public final boolean isLocalServer(Context context, String serverName) {
            // getServerDomain falls back to the local host for unknown names. So an unknown server
            // counts as local only when the stored local host equals the device's domain.
            if (Objects.equals(DomainUtils.getDomain(context), getServerDomain(context, serverName))) {
                return true;
            }
            return Objects.equals("conference." + DomainUtils.getDomain(context), getConferenceDomain(context, serverName));
        }

        public final void setLocalHost(Context context, String localDomain) {
            SharedPreferences.Editor prefsEditor = getPreferencesEditor(context);
            prefsEditor.putString("com.welsanor.messaging.crosssite.DomainManager.LOCAL_HOST", localDomain);
            // apply writes asynchronously, but later reads in the same process see the new value
            // at once.
            prefsEditor.apply();
        }

        public final void saveDomains(Context context, HashMap<String, String> domains) {
            SharedPreferences.Editor prefsEditor = getPreferencesEditor(context);

            Set<String> mappedDomains = new HashSet<>();
            for (Map.Entry<String, String> entry : domains.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                mappedDomains.add(key + ":" + value);
            }
            // The whole set is replaced, so servers left out of the given map are dropped. An
            // empty map stores an empty set, which makes getDomainMap throw afterwards.
            prefsEditor.putStringSet("com.welsanor.messaging.crosssite.DomainManager.DOMAIN", mappedDomains);
            prefsEditor.apply();
        }
    }
}

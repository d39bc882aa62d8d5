// Stand-in for the org.linphone.core SDK: section/key configuration map (our own code, no media, no network).
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

/** Configuration kept in memory as section -> key -> text; the file paths are only remembered. */
final class ConfigImpl implements Config {
    final String path;
    final String factoryPath;
    private final Map<String, Map<String, String>> sections = new HashMap<>();

    ConfigImpl(String path, String factoryPath) {
        this.path = path;
        this.factoryPath = factoryPath;
    }

    @Override
    public synchronized void setBool(String section, String key, boolean value) {
        setString(section, key, value ? "1" : "0");
    }

    @Override
    public synchronized void setInt(String section, String key, int value) {
        setString(section, key, String.valueOf(value));
    }

    @Override
    public synchronized void setString(String section, String key, String value) {
        Map<String, String> entries = sections.computeIfAbsent(section, name -> new HashMap<>());
        if (value == null) {
            entries.remove(key);
        } else {
            entries.put(key, value);
        }
    }
}

// Stand-in for the org.linphone.core.Config SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Config {
    void setBool(String section, String key, boolean value);

    void setInt(String section, String key, int value);

    void setString(String section, String key, String value);
}

// Stand-in for the org.linphone.core.Content SDK type (our own code, no media, no network).
package org.linphone.core;

public interface Content {
    String getUtf8Text();

    void setSubtype(String subtype);

    void setType(String type);

    void setUtf8Text(String text);
}

// Stand-in for the org.linphone.core SDK: message body holder (our own code, no media, no network).
package org.linphone.core;

final class ContentImpl implements Content {
    private String type;
    private String subtype;
    private String text;

    @Override
    public String getUtf8Text() {
        return text;
    }

    @Override
    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setUtf8Text(String text) {
        this.text = text;
    }
}

/*
 * EditText that carries call data beside its text. The typed or picked number is the text itself,
 * while name, server and picture are plain fields set by whoever fills the field, such as
 * GetHealthCarePresenceActivity.
 */
package com.welsanor.call.custom.views;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The dialer's address field: the number or SIP address typed or picked, with the name, server
 * and picture of the contact it came from, if any.
 */
public class AddressText extends AppCompatEditText {

    private String displayedName;
    /**
     * Never null, because setServer turns null into "".
     */
    private String server = "";
    private Uri pictureUri;

    public AddressText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getDisplayedName() {
        return displayedName;
    }

    public void setDisplayedName(String displayedName) {
        this.displayedName = displayedName;
    }

    /**
     * "" for the user's own server.
     */
    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server == null ? "" : server;
    }

    public void setPictureUri(Uri pictureUri) {
        this.pictureUri = pictureUri;
    }
}

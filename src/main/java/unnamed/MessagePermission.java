/*
 * An immutable set of nine send permissions that goes to and from JSON. fromJson reads the object
 * AppSettings stored, and toJson writes the same nine keys back. Reading uses getBoolean for every
 * key, so a missing or non-boolean key throws JSONException instead of defaulting to false.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the server lets this user send. Stored as JSON by AppSettings.
 */
public final class MessagePermission {

    private final boolean text;
    private final boolean image;
    private final boolean file;
    private final boolean audio;
    private final boolean video;
    private final boolean location;
    private final boolean group;
    private final boolean broadcast;
    private final boolean sms;

    public MessagePermission(boolean text, boolean image, boolean file, boolean audio, boolean video,
                             boolean location, boolean group, boolean broadcast, boolean sms) {
        this.text = text;
        this.image = image;
        this.file = file;
        this.audio = audio;
        this.video = video;
        this.location = location;
        this.group = group;
        this.broadcast = broadcast;
        this.sms = sms;
    }

    /**
     * Video (calls and clips) is the permission the call screen asks for.
     */
    public boolean isGranted() {
        return video;
    }

    public static MessagePermission fromJson(JSONObject json) throws JSONException {
        return new MessagePermission(json.getBoolean("text"), json.getBoolean("image"), json.getBoolean("file"),
                json.getBoolean("audio"), json.getBoolean("video"), json.getBoolean("location"),
                json.getBoolean("group"), json.getBoolean("broadcast"), json.getBoolean("sms"));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("text", text).put("image", image).put("file", file).put("audio", audio)
                    .put("video", video).put("location", location).put("group", group)
                    .put("broadcast", broadcast).put("sms", sms);
        } catch (JSONException e) {
            // put with a non-null key and a boolean value does not throw in org.json, so the
            // checked exception is only wrapped here as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Immutable row model for one greeting type; the missing factory builds the placeholder for a type
 * with no file.
 */
package unnamed;

import com.welsanor.call.voicemail.data.GreetingType;

/**
 * One row of the greetings list: a greeting type and, when the mailbox holds that greeting, the
 * name of the uploaded file and its length in whole seconds (as the server gives it, a string).
 */
public class Greeting {

    private final GreetingType type;
    private final String fileName;
    /**
     * Held as the string the server sends, so no parsing happens here; missing sets it to "0"
     * rather than an empty string.
     */
    private final String duration;
    private final boolean uploaded;

    public Greeting(GreetingType type, String fileName, String duration, boolean uploaded) {
        this.type = type;
        this.fileName = fileName;
        this.duration = duration;
        this.uploaded = uploaded;
    }

    /**
     * A type the mailbox has no greeting for: no file, length "0".
     */
    public static Greeting missing(GreetingType type) {
        // uploaded false and an empty fileName mark that no file exists for this type.
        return new Greeting(type, "", "0", false);
    }

    public GreetingType getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isUploaded() {
        return uploaded;
    }
}

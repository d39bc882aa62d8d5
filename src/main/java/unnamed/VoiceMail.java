/*
 * Holds one voicemail entry built from the mailbox JSON, with read and selection flags that the
 * list can change. fromJson works out the read flag from the folder. The caller's number serves
 * alike as the name fallback, the call-back id and the presence key.
 */
package unnamed;

import org.json.JSONObject;

/**
 * One message of the user's mailbox, as the voicemail list gives it:
 * {"voicemailId", "callerName", "callerNumber", "date", "duration" (seconds), "folder" ("INBOX"
 * until it is heard, then "Old"), "video" (true for a video message)}. Whether the row is selected
 * in edit mode is kept here too.
 */
public class VoiceMail {

    private final String voicemailId;
    private final String callerName;
    private final String callerNumber;
    private final String date;
    private final long duration;
    private final boolean video;
    /**
     * Not final, because setRead changes it after construction.
     */
    private boolean read;
    /**
     * Starts false on every new entry and is never read from JSON.
     */
    private boolean selected;

    public VoiceMail(String voicemailId, String callerName, String callerNumber, String date, long duration,
                     boolean video, boolean read) {
        this.voicemailId = voicemailId;
        this.callerName = callerName;
        this.callerNumber = callerNumber;
        this.date = date;
        this.duration = duration;
        this.video = video;
        this.read = read;
    }

    public static VoiceMail fromJson(JSONObject json) {
        // optString gives an empty string for a missing key, so no string field is null here;
        // duration falls back to 0 and video to false. Read is true for any folder other than
        // INBOX, compared ignoring case, and a missing folder counts as INBOX. So "Old" gives
        // read, while "inbox" or no folder gives unread.
        return new VoiceMail(
                json.optString("voicemailId"),
                json.optString("callerName"),
                json.optString("callerNumber"),
                json.optString("date"),
                json.optLong("duration", 0),
                json.optBoolean("video", false),
                !"INBOX".equalsIgnoreCase(json.optString("folder", "INBOX")));
    }

    public String getVoicemailId() {
        return voicemailId;
    }

    /**
     * The caller's name, or the number when the caller gave none.
     */
    public String contactName() {
        // An empty name counts as none. The number used instead is empty when fromJson found no
        // callerNumber.
        return callerName == null || callerName.isEmpty() ? callerNumber : callerName;
    }

    /**
     * The caller's number: what a call back dials and what the avatar is looked up by.
     */
    public String contactId() {
        return callerNumber;
    }

    /**
     * Key of the caller in the presence map (user ids are the extension numbers).
     */
    public String presenceKey() {
        return callerNumber;
    }

    public String date() {
        return date;
    }

    /**
     * Length in seconds.
     */
    public long length() {
        return duration;
    }

    public boolean isVideo() {
        return video;
    }

    /**
     * A row with no inline player: video messages open in a video viewer instead.
     */
    public boolean isIdle() {
        return video;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

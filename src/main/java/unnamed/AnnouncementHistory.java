/*
 * Holds one announcement in mutable fields, except for id and the sender's names, which are fixed
 * at construction. Several accessors share a single field. getMissed, isUnread and getRead (its
 * negation) all read the unread flag, and setMissed and setUnread both write it. getSender and
 * getSenderId both return senderId.
 */
package unnamed;

/**
 * One announcement sent to the user: who sent it, when, its title and text, whether the user has
 * read it and whether the server still waits for the user's acknowledgement.
 */
public final class AnnouncementHistory {
    private final String id;
    private String time;
    private String title;
    private String content;
    /**
     * This is the only read state, so setMissed(false) or setUnread(false) changes what all three
     * getters return at once.
     */
    private boolean unread;
    private String senderId;
    private boolean needsAcknowledgement;
    private final String senderFirstName;
    private final String senderLastName;

    public AnnouncementHistory(String id, String time, String title, String content, boolean unread, String senderId,
                               boolean needsAcknowledgement, String senderFirstName, String senderLastName) {
        this.id = id;
        this.time = time;
        this.title = title;
        this.content = content;
        this.unread = unread;
        this.senderId = senderId;
        this.needsAcknowledgement = needsAcknowledgement;
        this.senderFirstName = senderFirstName;
        this.senderLastName = senderLastName;
    }

    public String getId() {
        return id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Missed: not read yet.
     */
    public boolean getMissed() {
        return unread;
    }

    public void setMissed(boolean missed) {
        this.unread = missed;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public boolean getRead() {
        return !unread;
    }

    /**
     * There is no setter, so this keeps the value given at construction.
     */
    public boolean needsAcknowledgement() {
        return needsAcknowledgement;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    /**
     * Returns the same value as getSenderId. The adapter shows it when both sender names come out
     * blank.
     */
    public String getSender() {
        return senderId;
    }

    public String getSenderFirstName() {
        return senderFirstName;
    }

    public String getSenderLastName() {
        return senderLastName;
    }
}

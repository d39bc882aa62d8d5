/*
 * Holds one conference room from the server's list and, once they are loaded, its participants.
 * fromJson fills the fixed fields, the lock state and the head count. Participants arrive
 * separately through setParticipants or addParticipant. Only setParticipants brings the head count
 * in line with the map size.
 */
package unnamed;

import com.welsanor.meetMe.data.ConferenceParticipant;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A meet-me conference room of the server: its number, name and limits, whether it is locked and
 * who is in it. Participants are kept by their usernum.
 */
public class Conference {

    private final String number;
    private final String name;
    private final String description;
    private final int maxParticipants;
    private final String status;
    private boolean locked;
    private int participantCount;
    /**
     * Insertion order is kept; replacing a usernum that is already present keeps its old position.
     */
    private final LinkedHashMap<String, ConferenceParticipant> participants = new LinkedHashMap<>();

    public Conference(String number, String name, String description, int maxParticipants, String status) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.maxParticipants = maxParticipants;
        this.status = status;
    }

    /**
     * Reads one entry of the conference list: number, name (the number when absent), description,
     * max_participants (0 = unlimited), status, locked and participants (the count).
     */
    public static Conference fromJson(JSONObject json) {
        String number = json.optString("number");
        // The two-argument optString falls back to the number only when the key is missing, so an
        // empty name stays empty; a missing number reads as an empty string.
        Conference conference = new Conference(number, json.optString("name", number),
                json.optString("description"), json.optInt("max_participants"), json.optString("status"));
        conference.locked = json.optBoolean("locked");
        // This is the server's count; the participant map stays empty until participants are
        // loaded.
        conference.participantCount = json.optInt("participants");
        return conference;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMaxParticipants() {
        return maxParticipants;
    }

    public String getStatus() {
        return status;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public void setParticipantCount(int participantCount) {
        this.participantCount = participantCount;
    }

    /**
     * The live map, not a copy: changes made through it change this conference without touching
     * the count.
     */
    public LinkedHashMap<String, ConferenceParticipant> getParticipants() {
        return participants;
    }

    /**
     * Adds or replaces the participant with the same usernum.
     */
    public void addParticipant(ConferenceParticipant participant) {
        // Leaves participantCount as it is.
        participants.put(participant.getUsernum(), participant);
    }

    /**
     * Replaces every participant with the given ones; the count follows.
     */
    public void setParticipants(List<ConferenceParticipant> list) {
        participants.clear();
        for (ConferenceParticipant participant : list) {
            addParticipant(participant);
        }
        // Counted after the loop, so duplicates are collapsed: three entries with two sharing a
        // usernum give a count of 2.
        participantCount = participants.size();
    }

    @Override
    public String toString() {
        // Reports the map size, which can differ from participantCount after fromJson.
        return "Conference(" + number + ", " + name + ", locked=" + locked + ", participants=" + participants.size() + ")";
    }
}

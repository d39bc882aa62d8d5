/*
 * Holds one slot's fields as strings, together with its periods. It provides a deep copy and a
 * field-by-field comparison, so a copy can be edited and then checked against the original with
 * isSameAs.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A time slot as the time slot editor edits it: its name, the user it belongs to, its schedule type
 * and edit mode ("2" is a slot of the user's own, which may be changed; other modes are set up for
 * the user and only shown), and its periods.
 */
public class TimeSlot {

    public String id = "";
    public String name = "";
    public String user = "";
    /**
     * A new slot starts in mode "2", so TimeSlotEditorFragment lets it be edited.
     */
    public String scheduleType = "2";
    public String mode = "2";
    public ArrayList<TimePeriod2> timePeriods = new ArrayList<>();

    public TimeSlot() {
    }

    /**
     * A copy with copies of the periods, so editing it leaves the original as it was.
     */
    public TimeSlot(TimeSlot copy) {
        this.id = copy.id;
        this.name = copy.name;
        this.user = copy.user;
        this.scheduleType = copy.scheduleType;
        this.mode = copy.mode;
        for (TimePeriod2 period : copy.timePeriods) {
            this.timePeriods.add(new TimePeriod2(period));
        }
    }

    /**
     * Same fields and the same periods in the same order; compared with null, false.
     */
    public boolean isSameAs(TimeSlot other) {
        // String.valueOf makes a null field match another null field without throwing. Checking
        // the sizes first lets the loop below index both lists.
        if (other == null || !String.valueOf(id).equals(String.valueOf(other.id))
                || !String.valueOf(name).equals(String.valueOf(other.name))
                || !String.valueOf(user).equals(String.valueOf(other.user))
                || !String.valueOf(scheduleType).equals(String.valueOf(other.scheduleType))
                || !String.valueOf(mode).equals(String.valueOf(other.mode))
                || timePeriods.size() != other.timePeriods.size()) {
            return false;
        }
        // Order counts: the same periods in a different order compare as different.
        for (int i = 0; i < timePeriods.size(); i++) {
            if (!timePeriods.get(i).isSameAs(other.timePeriods.get(i))) {
                return false;
            }
        }
        return true;
    }
}

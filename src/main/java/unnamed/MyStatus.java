/*
 * A plain mutable holder of one status, with public fields read and written directly. The field
 * defaults describe a status the user has just made.
 */
package unnamed;

import org.linphone.StatusStep;

import java.util.ArrayList;

/**
 * One of the user's statuses as the server lists them: its name, whether it is the active one,
 * whether the user may remove, view and edit it, and its steps. The flags are "yes" or "no"; a
 * status the user makes is inactive and the user's own to view, edit and remove.
 */
public class MyStatus {

    public String name = "";
    public String active = "no";
    public String removable = "yes";
    public String viewable = "yes";
    public String editable = "yes";
    public ArrayList<StatusStep> steps = new ArrayList<StatusStep>();

    @Override
    public String toString() {
        // Returns only the name, so a list that shows items by toString shows the status name.
        return name;
    }
}

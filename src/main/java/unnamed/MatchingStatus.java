/*
 * Holds one number status as public fields with getters. copy makes a deep copy through
 * StatusStep.copy, toJson writes the server's field names, and compareTo orders statuses by name.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A number status: what happens to the user's calls while it is current, as a list of steps, and
 * a second list for when the user is already on a call (busy steps). Time slots are matched to a
 * status; the server keys statuses by their id ("value"). Statuses sort by name, ignoring case.
 */
public class MatchingStatus implements Comparable<MatchingStatus> {

    /**
     * Fields are public and mutable, and the getters return the live lists, so edits through them
     * change this status.
     */
    public String id;
    public String name;
    public String description;
    public ArrayList<StatusStep> steps;
    public ArrayList<StatusStep> busySteps;

    /**
     * The lists are kept as given, not copied, and either may be null.
     */
    public MatchingStatus(String id, String name, String description, ArrayList<StatusStep> steps,
                          ArrayList<StatusStep> busySteps) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.steps = steps;
        this.busySteps = busySteps;
    }

    /**
     * A copy whose step lists (and steps) can be edited without touching this status.
     */
    public MatchingStatus copy() {
        // Null lists come back as empty lists, so a copy's step lists are never null.
        return new MatchingStatus(id, name, description, copySteps(steps), copySteps(busySteps));
    }

    private static ArrayList<StatusStep> copySteps(ArrayList<StatusStep> steps) {
        ArrayList<StatusStep> copy = new ArrayList<>();
        if (steps != null) {
            for (StatusStep step : steps) {
                copy.add(step.copy());
            }
        }
        return copy;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<StatusStep> getSteps() {
        return steps;
    }

    public ArrayList<StatusStep> getBusySteps() {
        return busySteps;
    }

    @Override
    public int compareTo(MatchingStatus another) {
        // String.valueOf turns a null name into "null", so a nameless status sorts as that text
        // instead of throwing; "alpha", "Beta", "gamma" sort in that order.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(another.name));
    }

    /**
     * The form the server sends in "numberStatusList" and takes back when a status is saved.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Null text fields are written as "" and null step lists as empty arrays.
        object.put("value", id == null ? "" : id);
        object.put("display", name == null ? "" : name);
        object.put("desc", description == null ? "" : description);
        object.put("steps", toJsonArray(steps));
        object.put("busysteps", toJsonArray(busySteps));
        return object;
    }

    private static JSONArray toJsonArray(ArrayList<StatusStep> steps) throws JSONException {
        JSONArray array = new JSONArray();
        if (steps != null) {
            for (StatusStep step : steps) {
                array.put(step.toJson());
            }
        }
        return array;
    }

    @Override
    public String toString() {
        // Null when no name is set.
        return name;
    }
}

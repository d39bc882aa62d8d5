/*
 * Models a named time slot made of TimeSlotPart components and turns it into JSON. toJson,
 * toJsonNoId and toIdJson each wrap their fields in an object under the key "timeSlot"; the first
 * two embed getDetailArray, which, like getSummaryArray, converts each component by checking its
 * concrete type. When the component list is null or empty, both arrays hold one default TimePeriod
 * instead. Slots sort by priority, and slots whose priority is Integer.MAX_VALUE (the value the
 * longer constructors set) sort among themselves by name, ignoring case.
 */
package unnamed;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlot2
  implements Comparable
{
  public String id;
  public String name;
  public String description;
  public String kind;
  public boolean owner;
  public List<TimeSlotPart> components;
  public MatchingStatus matchingStatus;
  public int priority;

  /**
   * Id and name start as empty strings, but priority stays 0, so unlike slots from the longer
   * constructors this slot sorts before any Integer.MAX_VALUE slot.
   */
  public TimeSlot2()
  {
    this.id = "";
    this.name = "";
  }

  /**
   * Copies only id, name, priority and matching status; description, kind, owner and components
   * keep their defaults, unlike the copy constructor.
   */
  public static TimeSlot2 copy(TimeSlot2 slot) {
    TimeSlot2 newSlot = new TimeSlot2();
    newSlot.setId(slot.getId());
    newSlot.setName(slot.getName());
    newSlot.setPriority(slot.getPriority());
    newSlot.setMatchingStatus(slot.getMatchingStatus());

    return newSlot;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  @Override
  public int compareTo(Object another) {
    // Throws ClassCastException when the argument is not a TimeSlot2.
    TimeSlot2 t2 = (TimeSlot2)another;

    // Name order applies only when both priorities are Integer.MAX_VALUE; otherwise the difference
    // decides, e.g. priorities 1 and 5 give -4, and MAX_VALUE against 3 gives a positive result,
    // placing the unprioritized slot last.
    if ((getPriority() == 2147483647) && (t2.getPriority() == 2147483647)) {
      return getName().toLowerCase().compareTo(t2.getName().toLowerCase());
    }

    return getPriority() - t2.getPriority();
  }

  public void setMatchingStatus(MatchingStatus status)
  {
    this.matchingStatus = status;
  }

  public JSONObject toJsonNoId()
    throws JSONException
  {
    JSONObject wrapper = new JSONObject();
    JSONObject ts = new JSONObject();
    ts.put("name", getName());
    ts.put("description", getDescription());
    // owner_type is the string "0" for an owned slot and "2" otherwise.
    ts.put("owner_type", isOwner() ? "0" : "2");
    // matching_statusId is left out entirely when there is no matching status.
    if (getMatchingStatus() != null) {
      ts.put("matching_statusId", getMatchingStatus().getId());
    }
    ts.put("detail", getDetailArray());
    wrapper.put("timeSlot", ts);
    return wrapper;
  }

  public String getId()
  {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public int getPriority() {
    return this.priority;
  }

  /**
   * Carries only the id, still wrapped under "timeSlot".
   */
  public JSONObject toIdJson() throws JSONException
  {
    JSONObject wrapper = new JSONObject();
    JSONObject ts = new JSONObject();
    ts.put("id", getId());
    wrapper.put("timeSlot", ts);
    return wrapper;
  }

  public JSONArray getSummaryArray() throws JSONException {
  JSONArray arr = new JSONArray();
    // A null or empty component list still yields one entry, a TimePeriod built from fixed values.
    if ((getComponents() == null) || (getComponents().size() == 0)) {
    TimePeriod timePeriod = new TimePeriod("Time Period", "", 0, 0, 23, 59);

      arr.put(timePeriod.toSummaryJson());
    }
    else {
    Iterator i$ = getComponents().iterator();

      while (i$.hasNext()) {
      TimeSlotPart component = (TimeSlotPart)i$.next();

        if ((component instanceof TimePeriod)) {
          TimePeriod tp = (TimePeriod)component;

          arr.put(tp.toSummaryJson());
        } else if ((component instanceof TimeSlotPartB)) {
          TimeSlotPartB part = (TimeSlotPartB)component;

          arr.put(part.toSummaryJson());
        } else if ((component instanceof TimeSlotPartC)) {
          TimeSlotPartC tpc = (TimeSlotPartC)component;

          arr.put(tpc.toSummaryJson());
        } else if ((component instanceof TimeSlotPartD)) {
          TimeSlotPartD tpd = (TimeSlotPartD)component;

          arr.put(tpd.toSummaryJson());
        } else if ((component instanceof TimeSlotPartE)) {
          TimeSlotPartE tpe = (TimeSlotPartE)component;

          arr.put(tpe.toSummaryJson());
        } else {
          // Components that match none of the known part types add nothing to the array.
          if (!(component instanceof TimeSlotPartF)) continue;
          TimeSlotPartF tpf = (TimeSlotPartF)component;

          arr.put(tpf.toSummaryJson());
        }
      }
    }

    return arr;
  }

  public JSONObject toJson()
    throws JSONException
  {
    JSONObject wrapper = new JSONObject();
    JSONObject ts = new JSONObject();
    ts.put("id", getId());
    ts.put("name", getName());
    ts.put("description", getDescription());
    ts.put("owner_type", isOwner() ? "0" : "2");
    if (getMatchingStatus() != null) {
      ts.put("matching_statusId", getMatchingStatus().getId());
    }
    ts.put("detail", getDetailArray());
    wrapper.put("timeSlot", ts);
    return wrapper;
  }

  /**
   * Uses the same type dispatch and empty-list fallback as getSummaryArray, but each part
   * contributes its toDetailJson form; toJson and toJsonNoId embed this array as "detail".
   */
  public final JSONArray getDetailArray() throws JSONException {
    JSONArray arr = new JSONArray();
    if ((getComponents() == null) || (getComponents().size() == 0)) {
      TimePeriod timePeriod = new TimePeriod("Time Period", "", 0, 0, 23, 59);
      arr.put(timePeriod.toDetailJson());
    } else {
      Iterator i$ = getComponents().iterator();

      while (i$.hasNext()) {
        TimeSlotPart component = (TimeSlotPart)i$.next();
        if ((component instanceof TimePeriod)) {
          TimePeriod tp = (TimePeriod)component;
          arr.put(tp.toDetailJson());
        } else if ((component instanceof TimeSlotPartB)) {
          TimeSlotPartB part = (TimeSlotPartB)component;
          arr.put(part.toDetailJson());
        } else if ((component instanceof TimeSlotPartC)) {
          TimeSlotPartC tpc = (TimeSlotPartC)component;
          arr.put(tpc.toDetailJson());
        } else if ((component instanceof TimeSlotPartD)) {
          TimeSlotPartD part = (TimeSlotPartD)component;
          arr.put(part.toDetailJson());
        } else if ((component instanceof TimeSlotPartE)) {
          TimeSlotPartE tpe = (TimeSlotPartE)component;
          arr.put(tpe.toDetailJson());
        } else {
          if (!(component instanceof TimeSlotPartF)) {
            continue;
          }
          TimeSlotPartF tpf = (TimeSlotPartF)component;
          arr.put(tpf.toDetailJson());
        }
      }
    }
    return arr;
  }

  public MatchingStatus getMatchingStatus() {
    return this.matchingStatus;
  }

  public String getDescription() {
    return this.description;
  }

  public String getKind() {
    return this.kind;
  }

  public List<TimeSlotPart> getComponents() {
    return this.components;
  }

  public boolean isOwner() {
    return this.owner;
  }

  public boolean isOverride() {
    // Both the id and the name must equal their sentinel strings for a slot to count as the
    // override.
    return (getId().equals("OVERRIDE_ID")) && (getName().equals("** Override **"));
  }

  public TimeSlot2(String id, String name)
  {
    this.id = id;
    this.name = name;
  }

  /**
   * Copies every field, but components is the same list reference, so changes to that list show in
   * both slots.
   */
  public TimeSlot2(TimeSlot2 copy) {
    this.id = copy.getId();
    this.name = copy.getName();
    this.description = copy.getDescription();
    this.kind = copy.getKind();
    this.owner = copy.isOwner();
    this.components = copy.getComponents();
    this.matchingStatus = copy.getMatchingStatus();
    this.priority = copy.getPriority();
  }

  public TimeSlot2(String id)
  {
    // Name, description and the other fields keep Java defaults here, so name is null.
    this.id = id;
  }

  /**
   * Kind "2", owner false and priority Integer.MAX_VALUE are fixed defaults, and the id is empty.
   */
  public TimeSlot2(String name, String description, List<TimeSlotPart> components, MatchingStatus matchingStatus)
  {
    this.id = "";
    this.name = name;
    this.description = description;
    this.kind = "2";
    this.owner = false;
    this.components = components;
    this.matchingStatus = matchingStatus;
    this.priority = 2147483647;
  }

  public TimeSlot2(String id, String name, String description, List<TimeSlotPart> components, MatchingStatus matchingStatus) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.kind = "2";
    this.owner = false;
    this.components = components;
    this.matchingStatus = matchingStatus;
    this.priority = 2147483647;
  }

  /**
   * matchingStatus is null, so both JSON forms omit matching_statusId.
   */
  public TimeSlot2(String id, String name, String description, String kind, boolean owner, List<TimeSlotPart> components) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.kind = kind;
    this.owner = owner;
    this.components = components;
    this.matchingStatus = null;
    this.priority = 2147483647;
  }
}

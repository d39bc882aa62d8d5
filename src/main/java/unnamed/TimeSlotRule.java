/*
 * Base of the editor's rule kinds: holds the times of day with all-day defaults, requires a copy
 * for editing, and compares rules by exact class and times, with sameDays for day arrays.
 */
package unnamed;

import java.util.Arrays;

/**
 * When a period of a time slot (as the time period editor edits it) is in effect: the kind of
 * rule (once, daily, weekly, monthly, yearly) with its dates or days, and the time of day it runs
 * from and to, zero-padded 24-hour "HH:mm" ("00:00" to "23:59" is all day).
 */
public abstract class TimeSlotRule {

    public String fromTime = "00:00";
    public String toTime = "23:59";

    /**
     * A copy the editor can change without touching this rule.
     */
    public abstract TimeSlotRule copy();

    /**
     * Same kind of rule with the same values.
     */
    public boolean isSameAs(TimeSlotRule other) {
        // Class equality, not instanceof, so different rule kinds never match; times compare as
        // strings, so "9:00" and "09:00" differ.
        return other != null && other.getClass() == getClass()
                && fromTime.equals(other.fromTime) && toTime.equals(other.toTime);
    }

    static boolean sameDays(int[] first, int[] second) {
        // Two null arrays are equal, null against non-null is not; order counts, so {1,2} and
        // {2,1} differ.
        return Arrays.equals(first, second);
    }
}

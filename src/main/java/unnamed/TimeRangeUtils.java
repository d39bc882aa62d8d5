/*
 * Keeps a range as a Kotlin Pair of start and stop dates. create makes the pair and the static
 * getters read it. box wraps the pair in an instance whose equality and hash come from the pair,
 * and unbox hands back that same pair.
 */
package unnamed;

import java.util.Date;

import kotlin.Pair;

/**
 * A meeting's time range: its start and its stop, either of which may be unset. The static
 * helpers work on the range as a pair of dates; an instance wraps such a pair.
 */
public final class TimeRangeUtils {
    private final Pair<? extends Date, ? extends Date> range;

    private TimeRangeUtils(Pair<? extends Date, ? extends Date> range) {
        this.range = range;
    }

    public static Pair<Date, Date> create(Date start, Date stop) {
        return new Pair<>(start, stop);
    }

    public static TimeRangeUtils box(Pair<? extends Date, ? extends Date> range) {
        return new TimeRangeUtils(range);
    }

    public Pair<? extends Date, ? extends Date> unbox() {
        return range;
    }

    public static Date getStart(Pair<? extends Date, ? extends Date> range) {
        return range.getFirst();
    }

    public static Date getEnd(Pair<? extends Date, ? extends Date> range) {
        // The pair's second date, the same value the instance's getStop gives.
        return range.getSecond();
    }

    public Date getStart() {
        return range.getFirst();
    }

    public Date getStop() {
        return range.getSecond();
    }

    @Override
    public boolean equals(Object other) {
        // Pair compares both dates with equals, so two boxes holding equal dates are equal, and
        // two unset stops match each other.
        return other instanceof TimeRangeUtils && range.equals(((TimeRangeUtils) other).range);
    }

    @Override
    public int hashCode() {
        return range.hashCode();
    }

    @Override
    public String toString() {
        // An unset date prints as "null", as in "TimeRange(<start> - null)".
        return "TimeRange(" + range.getFirst() + " - " + range.getSecond() + ")";
    }
}

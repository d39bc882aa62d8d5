/*
 * Orders map entries by their TimeSlot2 values so that parseTimeSlotMap can return slots in sorted
 * order. The ordering comes entirely from TimeSlot2's own compareTo.
 */
package com.welsanor.settings.network.http;

import java.util.Comparator;
import java.util.Map;

import unnamed.TimeSlot2;

/**
 * Compares two time slot entries by their values
 */
public final class TimeSlotValueComparator<T> implements Comparator {
    public static final TimeSlotValueComparator INSTANCE = new TimeSlotValueComparator();

    @Override
    public int compare(Object o1, Object o2) {
        return compareByValue((Map.Entry<? extends String, ? extends TimeSlot2>) o1
                , (Map.Entry<? extends String, ? extends TimeSlot2>) o2);
    }

    public final int compareByValue(Map.Entry<? extends String, ? extends TimeSlot2> entry1,
                                    Map.Entry<? extends String, ? extends TimeSlot2> entry2) {
        // The value is cast to raw Comparable. A value that is not Comparable throws
        // ClassCastException while the list is being sorted.
        return ((Comparable) entry1.getValue()).compareTo(entry2.getValue());
    }
}

/*
 * Orders map entries by their MatchingStatus values so that parseNumberStatusMap can sort its
 * status map. The ordering comes entirely from the value's own compareTo, and the keys are never
 * looked at.
 */
package com.welsanor.settings.network.http;

import java.util.Comparator;
import java.util.Map;

import unnamed.MatchingStatus;

/**
 * Compares two entries by their values, as they are an instance of <code>Comparable</code>
 */
public final class EntryValueComparator<T> implements Comparator {
    public static final EntryValueComparator INSTANCE = new EntryValueComparator();

    @Override
    public int compare(Object o1, Object o2) {
        return compareByValue((Map.Entry<? extends String, ? extends MatchingStatus>) o1
                , (Map.Entry<? extends String, ? extends MatchingStatus>) o2);
    }

    public final int compareByValue(Map.Entry<? extends String, ? extends MatchingStatus> variable1,
                                    Map.Entry<? extends String, ? extends MatchingStatus> variable2) {
        // The cast to raw Comparable skips compile-time checks. A value that is not Comparable
        // throws ClassCastException during the sort, and a null first value throws
        // NullPointerException.
        return ((Comparable) variable1.getValue()).compareTo(variable2.getValue());
    }
}

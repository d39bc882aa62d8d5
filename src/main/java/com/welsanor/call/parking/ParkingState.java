/*
 * Four parking states, each carrying a lowercase string form returned by getValue.
 */
package com.welsanor.call.parking;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum ParkingState {
    CONFIRMED("confirmed"),
    TERMINATED("terminated"),
    EARLY("early"),
    VOID("void");

    /**
     * Entry list built once from values() and shared by every getEntries call.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final String value;

     ParkingState(String value) {
        this.value = value;
    }

    public static EnumEntries<ParkingState> getEntries() {
        return entries;
    }

    public final String getValue() {
        return value;
    }
}

package com.welsanor.call.parking;

import kotlin.enums.a;

import unnamed.rc1;

public enum ParkingState {
    /**
     * Each state carries a lowercase string, returned by getValue, that is separate from the
     * constant's name().
     */
    CONFIRMED("confirmed"),
    TERMINATED("terminated"),
    EARLY("early"),
    VOID("void");

    private static final rc1 entries = a.a(values());
    private final String value;

     ParkingState(String value) {
        this.value = value;
    }

    public static rc1<ParkingState> getEntries() {
        return entries;
    }

    public final String getValue() {
        return value;
    }
}

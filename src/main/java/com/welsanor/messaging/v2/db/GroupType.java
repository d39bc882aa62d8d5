/*
 * Enumerates three group kinds and exposes them as a Kotlin EnumEntries list, built once from
 * values() when the class loads.
 */
package com.welsanor.messaging.v2.db;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum GroupType {

    PUBLIC,

    PRIVATE,

    IM;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<GroupType> getEntries() {
        return $ENTRIES;
    }
}

package com.welsanor.virtualmeeting.ui.edit;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * The tabs of the edit screen.
 */
public enum EditContract$TabContentType {
    Detail,
    Attendees;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<EditContract$TabContentType> getEntries() {
        return $ENTRIES;
    }
}

package com.welsanor.virtualmeeting.ui.edit;

import kotlin.enums.a;

import unnamed.EnumEntries;

/**
 * The tabs of the edit screen.
 */
public enum EditContract$TabContentType {
    Detail,
    Attendees;

    private static final EnumEntries $ENTRIES = a.a(values());

    public static EnumEntries<EditContract$TabContentType> getEntries() {
        return $ENTRIES;
    }
}

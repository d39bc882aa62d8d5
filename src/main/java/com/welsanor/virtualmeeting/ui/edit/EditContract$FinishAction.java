package com.welsanor.virtualmeeting.ui.edit;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * The result an edit screen ends with, whether it was created, edited, deleted or cancelled.
 */
public enum EditContract$FinishAction {
    CANCELLED,
    CREATED,
    EDITED,
    DELETED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<EditContract$FinishAction> getEntries() {
        return $ENTRIES;
    }
}

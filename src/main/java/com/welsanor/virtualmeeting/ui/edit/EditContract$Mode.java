package com.welsanor.virtualmeeting.ui.edit;

import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;

public enum EditContract$Mode {
    EDIT,
    CREATE,
    VIEW,
    INVALID;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * The Companion exposes the cached values array.
     */
    public static final EditContract$Mode.Companion Companion = new EditContract$Mode.Companion(null);

    private static final EditContract$Mode[] values = values();

    public static EnumEntries<EditContract$Mode> getEntries() {
        return $ENTRIES;
    }

    public static final class Companion {
        /**
         * This returns the one shared array rather than a copy, so callers must not write into it.
         */
        public final EditContract$Mode[] getValues() {
            return EditContract$Mode.values;
        }

        public Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}

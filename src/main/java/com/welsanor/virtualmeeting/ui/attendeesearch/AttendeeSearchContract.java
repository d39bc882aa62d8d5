/*
 * Declares the kinds of text the attendee search field may start with. The entries list is built
 * once from values() when the enum loads, and getEntries returns that same list every time.
 */
package com.welsanor.virtualmeeting.ui.attendeesearch;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * The attendee search: what kind of text the search field may come filled with.
 */
public interface AttendeeSearchContract {
    /**
     * Kinds of prefilled content for attendee search. UNSPECIFIED covers none of name, phone or email.
     */
    enum PreFilledContentType {
       NAME,
       PHONE,
       EMAIL,
       UNSPECIFIED;

       private static final EnumEntries<PreFilledContentType> $ENTRIES;

       public static EnumEntries<PreFilledContentType> getEntries() {
          return $ENTRIES;
       }

       static {
          $ENTRIES = EnumEntriesKt.enumEntries(values());
       }
    }
}

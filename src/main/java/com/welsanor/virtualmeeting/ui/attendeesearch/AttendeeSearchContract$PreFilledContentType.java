package com.welsanor.virtualmeeting.ui.attendeesearch;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

/**
 * Kinds of prefilled content for attendee search. UNSPECIFIED covers none of name, phone or email.
 */
public enum AttendeeSearchContract$PreFilledContentType {
   NAME,
   PHONE,
   EMAIL,
   UNSPECIFIED;

   private static final EnumEntries<AttendeeSearchContract$PreFilledContentType> $ENTRIES;

   public static EnumEntries<AttendeeSearchContract$PreFilledContentType> getEntries() {
      return $ENTRIES;
   }

   static {
      $ENTRIES = EnumEntriesKt.enumEntries(values());
   }
}

/*
 * Lists the kinds of meeting detail fields, each paired with the string resource used as its title
 * or hint. Declaration order matters: EditCellEditText picks a constant by its index in values(),
 * so inserting or reordering constants changes what a stored index selects. INVALID holds -1 in
 * place of a resource id.
 */
package com.welsanor.virtualmeeting.ui;

import com.welsanor.virtualmeeting.R;

import kotlin.enums.EnumEntriesKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;

public enum ContentType {
   TITLE(R.string.virtual_meeting_detail_title),
   LOCATION(R.string.virtual_meeting_detail_location),
   COMPANY(R.string.virtual_meeting_detail_company),
   TIME(R.string.virtual_meeting_detail_meeting_time),
   DESCRIPTION(R.string.virtual_meeting_detail_description),
   CALL_TO(R.string.virtual_meeting_detail_call_to),
   AUTO_DIAL_OUT(R.string.virtual_meeting_detail_auto_dial_out),
   ATTENDEES(R.string.virtual_meeting_detail_attendees),
   ACCESS_CODE(R.string.virtual_meeting_detail_access_code),
   HOST(R.string.virtual_meeting_detail_host),
   INVALID(-1);

   private static final EnumEntries<ContentType> entries;
   public static final ContentType.Companion Companion;
   private final int titleStringId;
   private static final ContentType[] values;

   private ContentType(final int titleStringId) {
      this.titleStringId = titleStringId;
   }

   public static EnumEntries<ContentType> getEntries() {
      return entries;
   }

   public final int getTitleStringId() {
      return this.titleStringId;
   }

   static {
      entries = EnumEntriesKt.enumEntries(values());
      Companion = new ContentType.Companion((DefaultConstructorMarker)null);
      // values() returns a new array on each call; this cached array is made once and handed out
      // by Companion.getValues, so any write to it is seen by every caller.
      values = values();
   }

   public static final class Companion {
      public Companion() {
      }

      public final ContentType[] getValues() {
         return ContentType.values;
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}

/*
 * Declares the suspending operations for finding, listing, saving, updating and deleting virtual
 * meetings and for fetching a status. Each takes a Continuation and returns Object, the coroutine
 * calling convention. The nested defaults class backs the interface's default methods and fills
 * omitted arguments from a bit mask before calling back into the same data source. Unless
 * overridden, findVirtualMeeting returns null and clearCache does nothing.
 */
package com.welsanor.virtualmeeting.data.source;

import com.welsanor.virtualmeeting.data.model.VirtualMeeting;
import com.welsanor.virtualmeeting.data.model.VirtualMeetingType;

import java.util.List;

import kotlin.Pair;

import unnamed.CallTo;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public interface VirtualMeetingDataSource {
    /**
     * Synchronous lookup that returns null unless an implementation overrides it, so callers must
     * handle null.
     */
    default VirtualMeeting findVirtualMeeting(String id) {
        return VirtualMeetingDataSourceDefaults.findVirtualMeeting(this, id);
    }

    Object hasVirtualMeeting(String id, Continuation<? super Boolean> continuation);

    Object fetchStatus(Continuation<? super CallTo> continuation);

    Object saveVirtualMeeting(VirtualMeeting virtualMeeting, Continuation<? super VirtualMeeting> continuation);

    Object updateVirtualMeeting(VirtualMeeting virtualMeeting, Continuation<? super VirtualMeeting> continuation);

    Object virtualMeetingDelete(List<String> ids, Boolean flag, Continuation<? super List<Pair<String, Boolean>>> continuation);

    Object virtualMeetingGet(String id, boolean flag, Integer value, Continuation<? super VirtualMeeting> continuation);

    Object virtualMeetingList(int offset, int limit, String keyword, VirtualMeetingType type, Integer value, Continuation<? super List<VirtualMeeting>> continuation);

    Object virtualMeetingListByType(String keyword, VirtualMeetingType type, Continuation<? super List<VirtualMeeting>> continuation);

    /**
     * Does nothing unless an implementation overrides it.
     */
    default void clearCache() {
        VirtualMeetingDataSourceDefaults.clearCache(this);
    }

    public final class VirtualMeetingDataSourceDefaults {
        public static VirtualMeeting findVirtualMeeting(VirtualMeetingDataSource dataSource, String id) {
            Intrinsics.checkNotNullParameter(id, "id");
            return null;
        }

        public static Object virtualMeetingGet(VirtualMeetingDataSource dataSource, String id, boolean flag, Integer value, Continuation continuation, int mask, Object marker) {
            // A non-null marker signals a super call with defaults, which this path rejects.
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: virtualMeetingGet");
            }
            // Bit 2 is flag and bit 4 is value, the second and third parameters; the id at bit 1
            // has no default.
            if ((mask & 2) != 0) {
                flag = false;
            }
            if ((mask & 4) != 0) {
                value = null;
            }
            return dataSource.virtualMeetingGet(id, flag, value, continuation);
        }

        public static Object virtualMeetingList(VirtualMeetingDataSource dataSource, int offset, int limit, String keyword, VirtualMeetingType type, Integer value, Continuation continuation, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: virtualMeetingList");
            }
            // Bits 1 through 0x10 follow parameter order. Example: mask 0x1E keeps the offset and
            // yields limit Integer.MAX_VALUE, no keyword, type ON_GOING and no value.
            if ((mask & 1) != 0) {
                offset = 0;
            }
            if ((mask & 2) != 0) {
                limit = Integer.MAX_VALUE;
            }
            if ((mask & 4) != 0) {
                keyword = null;
            }
            if ((mask & 8) != 0) {
                type = VirtualMeetingType.ON_GOING;
            }
            if ((mask & 0x10) != 0) {
                value = null;
            }
            return dataSource.virtualMeetingList(offset, limit, keyword, type, value, continuation);
        }

        public static Object virtualMeetingDelete(VirtualMeetingDataSource dataSource, List list, Boolean flag, Continuation continuation, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: virtualMeetingDelete");
            }
            // flag defaults to null rather than false, so implementations see three states.
            if ((mask & 2) != 0) {
                flag = null;
            }
            return dataSource.virtualMeetingDelete(list, flag, continuation);
        }

        public static void clearCache(VirtualMeetingDataSource dataSource) {
        }
    }
}

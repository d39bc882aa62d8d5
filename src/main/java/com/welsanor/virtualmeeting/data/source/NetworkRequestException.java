/*
 * Throwable that carries a required message plus the request action it concerns, which may be
 * null.
 */
package com.welsanor.virtualmeeting.data.source;

import com.welsanor.virtualmeeting.network.VirtualMeetingRequestAction;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NetworkRequestException extends Throwable {
    private final VirtualMeetingRequestAction action;

    /**
     * Bit 2 marks the action as omitted, in which case it becomes null.
     */
    public /* synthetic */ NetworkRequestException(String msg, VirtualMeetingRequestAction action, int mask, DefaultConstructorMarker marker) {
        this(msg, (mask & 2) != 0 ? null : action);
    }

    public final VirtualMeetingRequestAction getAction() {
        return this.action;
    }

    public NetworkRequestException(final String msg, final VirtualMeetingRequestAction action) {
        super(msg);
        // The null check runs after super(msg), so a null message fails here, after the Throwable
        // has been built.
        Intrinsics.checkNotNullParameter(msg, "msg");
        this.action = action;
    }
}

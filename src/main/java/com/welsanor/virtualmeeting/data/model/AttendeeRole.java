package com.welsanor.virtualmeeting.data.model;

import unnamed.dp4;
import unnamed.jo2;
import unnamed.jp4;
import unnamed.kw0;
import unnamed.rc1;
import unnamed.ru3;
import unnamed.ui2;
import unnamed.uw0;

/**
 * Each constant carries the string used in serialized form and in toJson. Parcels use the constant
 * name instead.
 */
public enum AttendeeRole {
    ORGANIZER("organizer"),
    ATTENDEE("attendee"),
    OTHER("other");

    private static final rc1 $ENTRIES = kotlin.enums.a.a(values());
    public static final Companion Companion = new Companion(null);
    /**
     * Roles are serialized as a single string and decoded back through fromValue.
     */
    private static final dp4 descriptor = jp4.b("AttendeeRoleSerializer", ru3.i.a);
    private final String value;

    public static final class Companion implements jo2<AttendeeRole> {
        public Companion(uw0 marker) {
            this();
        }

        public Companion() {
        }

        @Override
        public dp4 a() {
            return descriptor;
        }

        @Override
        public AttendeeRole b(kw0 decoder) {
            ui2.g(decoder, "decoder");
            return fromValue(decoder.y());
        }

        // Unknown values map to OTHER.
        public final AttendeeRole fromValue(String value) {
            AttendeeRole attendeeRole;
            AttendeeRole[] roles = AttendeeRole.values();
            int length = roles.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    attendeeRole = null;
                    break;
                }
                attendeeRole = roles[i];
                // The first constant whose value matches is returned. Input that matches none,
                // such as "host", ends the loop with null.
                if (ui2.b(attendeeRole.getValue(), value)) {
                    break;
                }
                i++;
            }
            AttendeeRole it = attendeeRole;
            // Reading a role therefore never fails on an unknown string; it falls back to OTHER.
            return it != null ? it : AttendeeRole.OTHER;
        }

        public final jo2<AttendeeRole> serializer() {
            return AttendeeRole.Companion;
        }
    }

    private AttendeeRole(String value) {
        this.value = value;
    }

    public static rc1<AttendeeRole> getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}

/*
 * Lists the three attendee roles, each paired with a lowercase wire string. Its Companion doubles
 * as the kotlinx serializer that writes a role as that string and reads it back, turning any
 * unrecognised string into OTHER instead of failing.
 */
package com.welsanor.virtualmeeting.data.model;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlin.enums.EnumEntries;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public enum AttendeeRole {
    ORGANIZER("organizer"),
    ATTENDEE("attendee"),
    OTHER("other");

    /**
     * Entries in declaration order: ORGANIZER, ATTENDEE, OTHER.
     */
    private static final EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    /**
     * Roles travel as a single string primitive, not as an enum descriptor.
     */
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("AttendeeRoleSerializer", PrimitiveKind.STRING.INSTANCE);
    private final String value;

    public static final class Companion implements KSerializer<AttendeeRole> {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public AttendeeRole deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            // Because fromValue falls back to OTHER, a value like "guest" decodes without error.
            return fromValue(decoder.decodeString());
        }

        /**
         * Written as its wire value, the form deserialize reads.
         */
        @Override
        public void serialize(Encoder encoder, AttendeeRole value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            encoder.encodeString(value.getValue());
        }

        // Unknown values map to OTHER.
        public final AttendeeRole fromValue(String value) {
            AttendeeRole attendeeRole;
            // Linear scan in declaration order with exact, case-sensitive comparison, so
            // "Organizer" and null both end up as OTHER.
            AttendeeRole[] roles = AttendeeRole.values();
            int length = roles.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    attendeeRole = null;
                    break;
                }
                attendeeRole = roles[i];
                if (Intrinsics.areEqual(attendeeRole.getValue(), value)) {
                    break;
                }
                i++;
            }
            AttendeeRole it = attendeeRole;
            return it != null ? it : AttendeeRole.OTHER;
        }

        public final KSerializer<AttendeeRole> serializer() {
            // The Companion object is itself the serializer.
            return AttendeeRole.Companion;
        }
    }

    private AttendeeRole(String value) {
        this.value = value;
    }

    public static EnumEntries<AttendeeRole> getEntries() {
        return $ENTRIES;
    }

    /**
     * The wire string, such as "organizer" for ORGANIZER; parceling uses the constant name
     * instead.
     */
    public final String getValue() {
        return this.value;
    }
}

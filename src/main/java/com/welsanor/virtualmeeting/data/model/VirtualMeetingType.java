package com.welsanor.virtualmeeting.data.model;

import kotlin.enums.EnumEntriesKt;

import unnamed.Decoder;
import unnamed.DefaultConstructorMarker;
import unnamed.DeserializationStrategy;
import unnamed.EnumEntries;
import unnamed.Intrinsics;
import unnamed.PrimitiveKind;
import unnamed.SerialDescriptor;
import unnamed.SerialDescriptorsKt;

/**
 * The serialized form is produced by valueOf on the decoded text, so only the exact constant names
 * round-trip.
 */
public enum VirtualMeetingType {
    ON_GOING("ongoing"),
    EXPIRED("expired");
    private static final EnumEntries<VirtualMeetingType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;
    public static final VirtualMeetingTypeSerializer Companion=new VirtualMeetingTypeSerializer(null);
    /**
     * The descriptor is a primitive STRING, so a meeting type is read from a single string value.
     */
    private static final SerialDescriptor descriptor=SerialDescriptorsKt.PrimitiveSerialDescriptor("VirtualMeetingTypeSerializer", PrimitiveKind.STRING.INSTANCE);

    public static EnumEntries<VirtualMeetingType> getEntries() {
        return $ENTRIES;
    }

    VirtualMeetingType(final String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }

    public static final class VirtualMeetingTypeSerializer implements DeserializationStrategy<VirtualMeetingType>{
        public /* synthetic */ VirtualMeetingTypeSerializer(DefaultConstructorMarker marker) {
            this();
        }

        public VirtualMeetingTypeSerializer() {
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return VirtualMeetingType.descriptor;
        }

        @Override
        public VirtualMeetingType deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            return fromString(decoder.decodeString());
        }

        public VirtualMeetingType fromString(String str) {
            Intrinsics.checkNotNullParameter(str, "<this>");
            // Matching uses the constant name, so "ON_GOING" works. The lowercase value "ongoing"
            // throws IllegalArgumentException.
            return VirtualMeetingType.valueOf(str);
        }
    }
}

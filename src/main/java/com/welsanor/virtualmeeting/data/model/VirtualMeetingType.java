/*
 * Lists the two meeting states, ongoing and expired, each paired with a lowercase string value,
 * and supplies a string-based deserialization strategy as the static Companion. The strategy
 * decodes one string and hands it to fromString, which resolves it through valueOf against the
 * constant names.
 */
package com.welsanor.virtualmeeting.data.model;

import kotlin.enums.EnumEntriesKt;

import kotlinx.serialization.encoding.Decoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.DeserializationStrategy;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;

public enum VirtualMeetingType {
    ON_GOING("ongoing"),
    EXPIRED("expired");
    private static final EnumEntries<VirtualMeetingType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    private final String value;
    public static final VirtualMeetingTypeSerializer Companion=new VirtualMeetingTypeSerializer(null);
    /**
     * Declares the decoded form as a single primitive string.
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

    /**
     * Only decodes: it implements DeserializationStrategy rather than KSerializer, so it has no
     * serialize method.
     */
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

        /**
         * Matches the exact constant name, so "ON_GOING" resolves while "ongoing" or "on_going"
         * throws IllegalArgumentException.
         */
        public VirtualMeetingType fromString(String value) {
            Intrinsics.checkNotNullParameter(value, "<this>");
            return VirtualMeetingType.valueOf(value);
        }
    }
}

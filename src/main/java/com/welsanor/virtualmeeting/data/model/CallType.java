/*
 * Enumerates the kinds of call target and converts them to and from strings. Each constant carries
 * a wire string (typeValue) and an optional field key. The nested serializer writes a constant as
 * its typeValue and reads a string by first matching typeValues ignoring case, then falling back
 * to the constant name. It also maps each constant to a string resource, which getTypeDisplayName
 * resolves through a Context. The serializer is exposed as the static Companion, and the array and
 * descriptor it reads are static fields of the enum.
 */
package com.welsanor.virtualmeeting.data.model;

import android.content.Context;

import com.welsanor.virtualmeeting.R;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntriesKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlin.text.StringsKt;

public enum CallType {
    /**
     * MY_EXTENSION goes through the mask constructor with bit 2 set, so its field key is null
     * whatever is passed there; the other three constants supply both strings directly.
     */
    MY_EXTENSION("Extension", null, 2, null), AUDIO_CONFERENCE("Conference", "conference"), VIDEO_CONFERENCE("Number", "guestallownumber"), SFBGatewayVMR("SFBGatewayVMR", "sfbgatewayvmr");
    private static final EnumEntries<CallType> $ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final CallTypeSerializer Companion = new CallTypeSerializer(null);
    /**
     * Cached once so deserialize scans one shared array instead of getting a fresh copy from
     * values() on every call.
     */
    private static final CallType[] allTypes = values();
    /**
     * The name is built from the simple class name, giving "CallTypeSerializer", and the kind
     * declares the encoded form as a single string.
     */
    private static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor(CallType.class.getSimpleName() + "Serializer", PrimitiveKind.STRING.INSTANCE);
    private final String typeValue;
    private final String typeFieldKey;

    public static EnumEntries<CallType> getEntries() {
        return $ENTRIES;
    }

    CallType(final String typeValue, final String typeFieldKey) {
        this.typeValue = typeValue;
        this.typeFieldKey = typeFieldKey;
    }

    /* synthetic */ CallType(String typeValue, String typeFieldKey, int mask, DefaultConstructorMarker marker) {
        // Bit 2 stands for the second parameter; when it is set, typeFieldKey falls back to null.
        this(typeValue, (mask & 2) != 0 ? null : typeFieldKey);
    }

    public final String getTypeValue() {
        return this.typeValue;
    }

    public final String getTypeFieldKey() {
        return this.typeFieldKey;
    }

    public final String getTypeDisplayName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The resource id comes from the serializer's switch, so a new constant needs a case there
        // as well, or NoWhenBranchMatchedException is thrown here.
        String string = context.getString(Companion.getDisplayNameRes(this));
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public static final class CallTypeSerializer implements KSerializer<CallType> {
        public /* synthetic */ CallTypeSerializer(DefaultConstructorMarker marker) {
            this();
        }

        public CallTypeSerializer() {
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return CallType.descriptor;
        }

        @Override
        public CallType deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            String value = decoder.decodeString();
            CallType[] types = getAllTypes();
            int length = types.length;
            int i = 0;
            // Match the serialized value case-insensitively, falling back to the enum name
            while (true) {
                CallType callType = null;
                if (i >= length) {
                    break;
                }
                CallType candidate = types[i];
                // Passing true makes the comparison ignore case; each of the four constants has a
                // non-null typeValue.
                if (StringsKt.equals(candidate.getTypeValue(), value, true)) {
                    callType = candidate;
                }
                if (callType != null) {
                    return callType;
                }
                i++;
            }
            // Reached only when no typeValue matched; valueOf needs the exact constant name such
            // as "VIDEO_CONFERENCE" and throws IllegalArgumentException for anything else, such as
            // "guestallownumber".
            return CallType.valueOf(value);
        }

        /**
         * Written as its typeValue, the form deserialize matches first.
         */
        @Override
        public void serialize(Encoder encoder, CallType value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            encoder.encodeString(value.getTypeValue());
        }

        public final int getDisplayNameRes(CallType callType) {
            switch (callType) {
                case MY_EXTENSION:
                    return R.string.vm_call_type_extension;
                case AUDIO_CONFERENCE:
                    return R.string.vm_call_type_audio_conference;
                case VIDEO_CONFERENCE:
                    return R.string.vm_call_type_video_conference;
                case SFBGatewayVMR:
                    return R.string.vm_call_type_sfb;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }

        public final CallType[] getAllTypes() {
            return CallType.allTypes;
        }
    }
}

/*
 * Models one meeting attendee and carries it across three formats: an Android parcel, a
 * seven-element kotlinx.serialization form, and a five-field upload form that SERIALIZER and
 * toJson both produce under the same keys. Decoding runs through AttendeeSerializer.deserialize,
 * which records in a bitmask which elements it saw and hands that mask to the serialization
 * constructor. That constructor throws unless name and role were seen, and fills every other
 * unseen element with null or false. Role must be non-null in the plain constructors, while every
 * string field may be null. Equality and hashing cover all seven fields, including the mutable
 * autoDialOut.
 */
package com.welsanor.virtualmeeting.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlinx.serialization.UnknownFieldException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.SerializationConstructorMarker;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.internal.StringSerializer;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlin.Unit;
import kotlinx.serialization.internal.PluginExceptionsKt;

public final class Attendee implements Parcelable {
    public static final Companion Companion = new Companion(null);
    public static final Parcelable.Creator<Attendee> CREATOR = new AttendeeCreator();
    /**
     * Upload-only serializer: encodes name, email, number, role and auto-dial-out and leaves out
     * id and access code, but decoding is handed to the full seven-element serializer.
     */
    public static final KSerializer<Attendee> SERIALIZER = new KSerializer<Attendee>() {
        // Built when this serializer object is created; element indices 0 to 4 follow the order of
        // the element calls below.
        public final SerialDescriptor descriptor = SerialDescriptorsKt.buildClassSerialDescriptor("uploadSerializer", new SerialDescriptor[0], builder -> descriptor$lambda$0(builder));

        public static final Unit descriptor$lambda$0(ClassSerialDescriptorBuilder $this$buildClassSerialDescriptor) {
            Intrinsics.checkNotNullParameter($this$buildClassSerialDescriptor, "$this$buildClassSerialDescriptor");
            // The trailing false marks each of the five elements as required in this descriptor,
            // though each is nullable.
            $this$buildClassSerialDescriptor.element("attendee_name", BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE).getDescriptor(), CollectionsKt.emptyList(), false);
            $this$buildClassSerialDescriptor.element("attendee_email", BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE).getDescriptor(), CollectionsKt.emptyList(), false);
            $this$buildClassSerialDescriptor.element("attendee_number", BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE).getDescriptor(), CollectionsKt.emptyList(), false);
            // Role is nullable in this descriptor but not in AttendeeSerializer, whose element 3
            // is required and non-null.
            $this$buildClassSerialDescriptor.element("attendee_role", BuiltinSerializersKt.getNullable(AttendeeRole.Companion.serializer()).getDescriptor(), CollectionsKt.emptyList(), false);
            // Nullable Boolean here, while the full serializer's element 4 is a plain Boolean.
            $this$buildClassSerialDescriptor.element("attendee_autodialout", BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE).getDescriptor(), CollectionsKt.emptyList(), false);
            return Unit.INSTANCE;
        }

        @Override
        public SerialDescriptor getDescriptor() {
            return this.descriptor;
        }

        @Override
        public Attendee deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            // Reads with AttendeeSerializer's own descriptor, so input must carry name and role,
            // and a missing id or access code comes back null.
            return (Attendee) Attendee.Companion.serializer().deserialize(decoder);
        }

        /**
         * Writes the five upload fields, under the names toJson uses.
         */
        @Override
        public void serialize(Encoder encoder, Attendee value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            CompositeEncoder output = encoder.beginStructure(this.descriptor);
            // Indices 0 to 4 refer to the upload descriptor built above, not to
            // AttendeeSerializer's.
            output.encodeNullableSerializableElement(this.descriptor, 0, StringSerializer.INSTANCE, value.attendeeName);
            output.encodeNullableSerializableElement(this.descriptor, 1, StringSerializer.INSTANCE, value.attendeeEmail);
            output.encodeNullableSerializableElement(this.descriptor, 2, StringSerializer.INSTANCE, value.attendeeNumber);
            // Role goes out through AttendeeRole.Companion as its lowercase wire value, the same
            // string toJson puts under attendee_role.
            output.encodeNullableSerializableElement(this.descriptor, 3, AttendeeRole.Companion, value.attendeeRole);
            // The boolean is boxed to fit the nullable element call, so it is written as true or
            // false, never null.
            output.encodeNullableSerializableElement(this.descriptor, 4, BooleanSerializer.INSTANCE, Boolean.valueOf(value.autoDialOut));
            output.endStructure(this.descriptor);
        }

    };
    public final String accessCode;
    public final String attendeeEmail;
    public final String attendeeId;
    public final String attendeeName;
    public final String attendeeNumber;
    public final AttendeeRole attendeeRole;
    /**
     * The only non-final field; changing it also changes the results of equals and hashCode.
     */
    public boolean autoDialOut;

    /**
     * Full serializer for the seven elements; the index order in its descriptor must match
     * childSerializers, serialize and the deserialize switch.
     */
    public static final class AttendeeSerializer implements GeneratedSerializer<Attendee> {
        public static final AttendeeSerializer INSTANCE = new AttendeeSerializer();
        private static final SerialDescriptor descriptor;

        static {
            // Seven elements; the second argument to addElement is isOptional, so name and role
            // are required and the other five may be absent from input.
            PluginGeneratedSerialDescriptor dr = new PluginGeneratedSerialDescriptor("com.welsanor.virtualmeeting.data.model.Attendee", INSTANCE, 7);
            dr.addElement("attendee_name", false);
            dr.addElement("attendee_email", true);
            dr.addElement("attendee_number", true);
            dr.addElement("attendee_role", false);
            dr.addElement("attendee_autodialout", true);
            // The id and access code keys exist only in this descriptor; the upload form and
            // toJson never write them.
            dr.addElement("id", true);
            dr.addElement("attendee_access_code", true);
            descriptor = dr;
        }

        @Override
        public final SerialDescriptor getDescriptor() {
            return descriptor;
        }

        @Override
        public final KSerializer<?>[] childSerializers() {
            // Positions must line up with the descriptor indices above. Role is the only element
            // not wrapped in BuiltinSerializersKt.getNullable.
            return new KSerializer[]{BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), AttendeeRole.Companion, BooleanSerializer.INSTANCE, BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE), BuiltinSerializersKt.getNullable(StringSerializer.INSTANCE)};
        }

        @Override
        public KSerializer[] typeParametersSerializers() {
            return GeneratedSerializer.DefaultImpls.typeParametersSerializers(this);
        }

        /**
         * Writes all seven elements in index order; id and access code only when set.
         */
        @Override
        public final void serialize(Encoder encoder, Attendee value) {
            Intrinsics.checkNotNullParameter(encoder, "encoder");
            Intrinsics.checkNotNullParameter(value, "value");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeEncoder output = encoder.beginStructure(serialDescriptor);
            output.encodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, value.attendeeName);
            output.encodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, value.attendeeEmail);
            output.encodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, value.attendeeNumber);
            // Role and the flag are written every time even though the flag is optional; only
            // elements 5 and 6 can be left out.
            output.encodeSerializableElement(serialDescriptor, 3, AttendeeRole.Companion, value.attendeeRole);
            output.encodeBooleanElement(serialDescriptor, 4, value.autoDialOut);
            // shouldEncodeElementDefault lets the format demand defaults, as Json does with
            // encodeDefaults on; otherwise a null id is not written at all.
            if (output.shouldEncodeElementDefault(serialDescriptor, 5) || value.attendeeId != null) {
                output.encodeNullableSerializableElement(serialDescriptor, 5, StringSerializer.INSTANCE, value.attendeeId);
            }
            // Same rule for the access code: written when non-null or when the format asks for
            // defaults.
            if (output.shouldEncodeElementDefault(serialDescriptor, 6) || value.accessCode != null) {
                output.encodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, value.accessCode);
            }
            output.endStructure(serialDescriptor);
        }

        @Override
        public final Attendee deserialize(Decoder decoder) {
            Intrinsics.checkNotNullParameter(decoder, "decoder");
            SerialDescriptor serialDescriptor = descriptor;
            CompositeDecoder input = decoder.beginStructure(serialDescriptor);
            int i;
            String accessCode;
            String attendeeId;
            String attendeeNumber;
            AttendeeRole attendeeRole;
            String attendeeName;
            String attendeeEmail;
            boolean autoDialOut;
            // Sequential mode is offered by formats that promise every element in index order, so
            // all seven are read straight through and mask 127 marks each as seen.
            if (input.decodeSequentially()) {
                StringSerializer stringSerializer = StringSerializer.INSTANCE;
                attendeeName = input.decodeNullableSerializableElement(serialDescriptor, 0, stringSerializer, null);
                attendeeEmail = input.decodeNullableSerializableElement(serialDescriptor, 1, stringSerializer, null);
                attendeeNumber = input.decodeNullableSerializableElement(serialDescriptor, 2, stringSerializer, null);
                attendeeRole = input.decodeSerializableElement(serialDescriptor, 3, AttendeeRole.Companion, null);
                autoDialOut = input.decodeSerializableElement(serialDescriptor, 4, BooleanSerializer.INSTANCE, Boolean.FALSE).booleanValue();
                attendeeId = input.decodeNullableSerializableElement(serialDescriptor, 5, stringSerializer, null);
                accessCode = input.decodeNullableSerializableElement(serialDescriptor, 6, stringSerializer, null);
                i = 127;
            } else {
                // Otherwise elements may arrive in any order or not at all. Each one read sets bit
                // 1 shl its index, so name sets 1, role sets 8 and access code sets 64, while an
                // absent element keeps its placeholder null or false.
                boolean reading = true;
                i = 0;
                autoDialOut = false;
                attendeeNumber = null;
                attendeeId = null;
                accessCode = null;
                attendeeRole = null;
                attendeeName = null;
                attendeeEmail = null;
                while (reading) {
                    int index = input.decodeElementIndex(serialDescriptor);
                    switch (index) {
                        // -1 is CompositeDecoder.DECODE_DONE: the input has no more elements.
                        case -1:
                            reading = false;
                            continue;
                        case 0:
                            // Each branch passes the value so far as the previous value, so a
                            // repeated key overwrites the earlier value and its bit stays set.
                            attendeeName = input.decodeNullableSerializableElement(serialDescriptor, 0, StringSerializer.INSTANCE, attendeeName);
                            i |= 1;
                            continue;
                        case 1:
                            attendeeEmail = input.decodeNullableSerializableElement(serialDescriptor, 1, StringSerializer.INSTANCE, attendeeEmail);
                            i |= 2;
                            continue;
                        case 2:
                            attendeeNumber = input.decodeNullableSerializableElement(serialDescriptor, 2, StringSerializer.INSTANCE, attendeeNumber);
                            i |= 4;
                            continue;
                        case 3:
                            attendeeRole = input.decodeSerializableElement(serialDescriptor, 3, AttendeeRole.Companion, attendeeRole);
                            i |= 8;
                            continue;
                        case 4:
                            autoDialOut = input.decodeSerializableElement(serialDescriptor, 4, BooleanSerializer.INSTANCE, autoDialOut).booleanValue();
                            i |= 16;
                            continue;
                        case 5:
                            attendeeId = input.decodeNullableSerializableElement(serialDescriptor, 5, StringSerializer.INSTANCE, attendeeId);
                            i |= 32;
                            continue;
                        case 6:
                            accessCode = input.decodeNullableSerializableElement(serialDescriptor, 6, StringSerializer.INSTANCE, accessCode);
                            i |= 64;
                            continue;
                        default:
                            // Any index outside 0 to 6 ends decoding with UnknownFieldException.
                            throw new UnknownFieldException(index);
                    }
                }
            }
            input.endStructure(serialDescriptor);
            // The constructor checks the mask: {"attendee_role":"attendee"} gives i = 8 and fails
            // for the missing name, while name plus role gives i = 9 and passes with the rest null
            // or false.
            return new Attendee(i, attendeeName, attendeeEmail, attendeeNumber, attendeeRole, autoDialOut, attendeeId, accessCode, null);
        }
    }

    public static final class AttendeeCreator implements Parcelable.Creator<Attendee> {
        @Override
        public final Attendee createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads in writeToParcel order. Role comes back through AttendeeRole.valueOf on the
            // enum constant name, such as ORGANIZER, which throws for a null or unknown name.
            return new Attendee(parcel.readString(), parcel.readString(), parcel.readString(), AttendeeRole.valueOf(parcel.readString()), parcel.readInt() != 0, parcel.readString(), parcel.readString());
        }

        @Override
        public final Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final KSerializer<Attendee> serializer() {
            // Returns the full seven-element serializer, not the upload-only SERIALIZER.
            return AttendeeSerializer.INSTANCE;
        }
    }

    // Used by the serializer; the bits of seen mark which optional fields were read.
    public Attendee(int seen, String attendeeName, String attendeeEmail, String attendeeNumber, AttendeeRole attendeeRole, boolean autoDialOut, String attendeeId, String accessCode, SerializationConstructorMarker marker) {
        // 9 is bit 1 (name) plus bit 8 (role), the two elements without a default. If either bit
        // is missing, throwMissingFieldException receives the mask, 9 and the descriptor.
        if (9 != (seen & 9)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 9, AttendeeSerializer.INSTANCE.getDescriptor());
        }
        // Name and role are stored unconditionally because the check above has already ensured
        // bits 1 and 8 are set.
        this.attendeeName = attendeeName;
        // Unseen optional elements take the defaults null or false, ignoring the placeholder
        // argument passed for them.
        if ((seen & 2) == 0) {
            this.attendeeEmail = null;
        } else {
            this.attendeeEmail = attendeeEmail;
        }
        if ((seen & 4) == 0) {
            this.attendeeNumber = null;
        } else {
            this.attendeeNumber = attendeeNumber;
        }
        this.attendeeRole = attendeeRole;
        if ((seen & 16) == 0) {
            this.autoDialOut = false;
        } else {
            this.autoDialOut = autoDialOut;
        }
        if ((seen & 32) == 0) {
            this.attendeeId = null;
        } else {
            this.attendeeId = attendeeId;
        }
        if ((seen & 64) == 0) {
            this.accessCode = null;
            return;
        }
        this.accessCode = accessCode;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Role must be non-null and is checked; the six other values are stored as given, nulls
     * included.
     */
    public Attendee(String attendeeName, String attendeeEmail, String attendeeNumber, AttendeeRole attendeeRole, boolean autoDialOut, String attendeeId, String accessCode) {
        Intrinsics.checkNotNullParameter(attendeeRole, "attendeeRole");
        this.attendeeName = attendeeName;
        this.attendeeEmail = attendeeEmail;
        this.attendeeNumber = attendeeNumber;
        this.attendeeRole = attendeeRole;
        this.autoDialOut = autoDialOut;
        this.attendeeId = attendeeId;
        this.accessCode = accessCode;
    }

    public Attendee(String attendeeName, String attendeeEmail, String attendeeNumber, AttendeeRole attendeeRole, boolean autoDialOut, String attendeeId, String accessCode, int mask, DefaultConstructorMarker marker) {
        // Bits 2, 4, 16, 32 and 64 default email, number, flag, id and access code to null or
        // false; bits 1 and 8 have no effect because name and role have no defaults. Mask 96 with
        // any id and code gives an attendee with both null.
        this(attendeeName, (mask & 2) != 0 ? null : attendeeEmail, (mask & 4) != 0 ? null : attendeeNumber, attendeeRole, (mask & 16) != 0 ? false : autoDialOut, (mask & 32) != 0 ? null : attendeeId, (mask & 64) != 0 ? null : accessCode);
    }

    public final String getAttendeeName() {
        return this.attendeeName;
    }

    public final String getAttendeeEmail() {
        return this.attendeeEmail;
    }

    public final String getAttendeeNumber() {
        return this.attendeeNumber;
    }

    public final AttendeeRole getAttendeeRole() {
        return this.attendeeRole;
    }

    public final boolean isAutoDialOut() {
        return this.autoDialOut;
    }

    public final String getAttendeeId() {
        return this.attendeeId;
    }

    public final String getAccessCode() {
        return this.accessCode;
    }

    /**
     * Compares all seven fields in declaration order, strings with null-safe equality.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Attendee)) {
            return false;
        }
        Attendee attendee = (Attendee) obj;
        if (!Intrinsics.areEqual(this.attendeeName, attendee.attendeeName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.attendeeEmail, attendee.attendeeEmail)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.attendeeNumber, attendee.attendeeNumber)) {
            return false;
        }
        // Role compares by identity, which is exact for enum constants.
        if (this.attendeeRole != attendee.attendeeRole) {
            return false;
        }
        if (this.autoDialOut != attendee.autoDialOut) {
            return false;
        }
        if (!Intrinsics.areEqual(this.attendeeId, attendee.attendeeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.accessCode, attendee.accessCode)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String name = this.attendeeName;
        int codeHash = 0;
        // Null strings add 0 and each step multiplies by 31 in field order, matching equals;
        // Boolean.hashCode adds 1231 for true and 1237 for false.
        int upToNumber = (((((name == null ? 0 : name.hashCode()) * 31) + (this.attendeeEmail == null ? 0 : this.attendeeEmail.hashCode())) * 31) + (this.attendeeNumber == null ? 0 : this.attendeeNumber.hashCode())) * 31;
        // attendeeRole.hashCode is the enum's identity hash, so the result can differ between
        // processes even for equal attendees.
        int upToFlag = (((upToNumber + this.attendeeRole.hashCode()) * 31) + Boolean.hashCode(this.autoDialOut)) * 31;
        String id = this.attendeeId;
        int upToId = (upToFlag + (id != null ? id.hashCode() : 0)) * 31;
        String code = this.accessCode;
        if (code != null) {
            codeHash = code.hashCode();
        }
        return upToId + codeHash;
    }

    @Override
    public String toString() {
        // The labels for the flag, id and access code differ from the field names.
        return "Attendee(attendeeName=" + this.attendeeName + ", attendeeEmail=" + this.attendeeEmail + ", attendeeNumber=" + this.attendeeNumber + ", attendeeRole=" + this.attendeeRole + ", attendeeAutoDialOut=" + this.autoDialOut + ", id=" + this.attendeeId + ", attendeeAccessCode=" + this.accessCode + ")";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // Order must match AttendeeCreator.createFromParcel.
        parcel.writeString(this.attendeeName);
        parcel.writeString(this.attendeeEmail);
        parcel.writeString(this.attendeeNumber);
        // Role travels by constant name here, unlike the lowercase wire value the serializers and
        // toJson use.
        parcel.writeString(this.attendeeRole.name());
        parcel.writeInt(this.autoDialOut ? 1 : 0);
        parcel.writeString(this.attendeeId);
        parcel.writeString(this.accessCode);
    }

    public final JSONObject toJson() throws JSONException {
        // Holds the same five keys as SERIALIZER, with role as its wire value. org.json's put with
        // a null value removes the key, so a null name, email or number leaves that key out of the
        // object.
        JSONObject put = new JSONObject().put("attendee_name", this.attendeeName).put("attendee_email", this.attendeeEmail).put("attendee_number", this.attendeeNumber).put("attendee_role", this.attendeeRole.getValue()).put("attendee_autodialout", Boolean.valueOf(this.autoDialOut));
        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
        return put;
    }

    /**
     * Each set bit keeps the current field value for that argument: 1 name, 2 email, 4 number, 8
     * role, 16 flag, 32 id, 64 access code. Mask 111 keeps all but the flag, so only autoDialOut
     * takes the passed value.
     */
    public static Attendee copy$default(Attendee attendee, String attendeeName, String attendeeEmail, String attendeeNumber, AttendeeRole attendeeRole, boolean autoDialOut, String attendeeId, String accessCode, int mask, Object unused) {
        if ((mask & 1) != 0) {
            attendeeName = attendee.attendeeName;
        }
        if ((mask & 2) != 0) {
            attendeeEmail = attendee.attendeeEmail;
        }
        if ((mask & 4) != 0) {
            attendeeNumber = attendee.attendeeNumber;
        }
        if ((mask & 8) != 0) {
            attendeeRole = attendee.attendeeRole;
        }
        if ((mask & 16) != 0) {
            autoDialOut = attendee.autoDialOut;
        }
        if ((mask & 32) != 0) {
            attendeeId = attendee.attendeeId;
        }
        if ((mask & 64) != 0) {
            accessCode = attendee.accessCode;
        }
        // Delegates to copy, which checks again that role is non-null.
        return attendee.copy(attendeeName, attendeeEmail, attendeeNumber, attendeeRole, autoDialOut, attendeeId, accessCode);
    }

    public final Attendee copy(String attendeeName, String attendeeEmail, String attendeeNumber, AttendeeRole attendeeRole, boolean autoDialOut, String attendeeId, String accessCode) {
        Intrinsics.checkNotNullParameter(attendeeRole, "attendeeRole");
        // Returns a new instance and leaves the receiver unchanged.
        return new Attendee(attendeeName, attendeeEmail, attendeeNumber, attendeeRole, autoDialOut, attendeeId, accessCode);
    }
}

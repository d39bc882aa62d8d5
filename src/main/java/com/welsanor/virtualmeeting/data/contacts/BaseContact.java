/*
 * Holds one contact as seven strings and supports Android parceling, value equality and a readable
 * dump. Parceling writes and reads the seven fields in one fixed order, and equality and hashing
 * cover the same seven. The mask constructor fills skipped arguments with empty strings and builds
 * the full name from the first and last names through Companion.computeFullName. Phone number,
 * email and full name are mutable; the other four are final.
 */
package com.welsanor.virtualmeeting.data.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BaseContact implements Parcelable {
    public static final Companion Companion = new Companion(null);
    /**
     * Android rebuilds instances through this creator, so its read order must track writeToParcel.
     */
    public static final Parcelable.Creator<BaseContact> CREATOR = new ContactCreator();
    public final String contactId;
    public final String firstName;
    public final String lastName;
    public final String source;
    public String email;
    public String fullName;
    public String phoneNumber;

    public static final class ContactCreator implements Parcelable.Creator<BaseContact> {
        @Override
        public final BaseContact createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads source, id, first name, last name, phone, email and full name in that order; a
            // null string from the parcel fails the constructor's not-null checks and throws.
            return new BaseContact(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString());
        }

        @Override
        public final BaseContact[] newArray(int size) {
            return new BaseContact[size];
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static final String access$computeFullName(Companion companion, String first, String last) {
            return companion.computeFullName(first, last);
        }

        // Joins the non-blank name parts with a single space.
        public final String computeFullName(String first, String last) {
            // Null and whitespace-only parts count as empty, and other parts are kept untrimmed.
            // For example ("Ada", "  ") gives "Ada", (null, "Lee") gives "Lee", ("Ada", "Lee")
            // gives "Ada Lee" and two blanks give "".
            String safeFirst = first == null || StringsKt.isBlank(first) ? "" : first;
            String safeLast = last == null || StringsKt.isBlank(last) ? "" : last;
            if (safeLast.length() == 0) {
                return safeFirst;
            }
            if (safeFirst.length() <= 0) {
                return safeLast;
            }
            return safeFirst + " " + safeLast;
        }
    }

    public BaseContact() {
        // Mask 127 sets all seven bits, so every field becomes "" and the full name is
        // computeFullName(null, null), which is also "".
        this((String) null, (String) null, (String) null, (String) null, (String) null, (String) null, (String) null, 127, (DefaultConstructorMarker) null);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Every argument must be non-null; fullName is stored as given and is not checked against the
     * name parts.
     */
    public BaseContact(String source, String id, String firstName, String lastName, String phoneNumber, String email, String fullName) {
        Intrinsics.checkNotNullParameter(source, "source");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(firstName, "firstName");
        Intrinsics.checkNotNullParameter(lastName, "lastName");
        Intrinsics.checkNotNullParameter(phoneNumber, "phoneNumber");
        Intrinsics.checkNotNullParameter(email, "email");
        Intrinsics.checkNotNullParameter(fullName, "fullName");
        this.source = source;
        this.contactId = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.fullName = fullName;
    }

    public BaseContact(String source, String id, String firstName, String lastName, String phoneNumber, String email, String fullName, int mask, DefaultConstructorMarker marker) {
        // Bits 1, 2, 4, 8, 16 and 32 replace source, id, firstName, lastName, phoneNumber and
        // email with "". Bit 64 replaces fullName with one built from the firstName and lastName
        // arguments as passed, before their own bits apply. Mask 64 with "Ada" and "Lee" yields
        // full name "Ada Lee".
        this((mask & 1) != 0 ? "" : source, (mask & 2) != 0 ? "" : id, (mask & 4) != 0 ? "" : firstName, (mask & 8) != 0 ? "" : lastName, (mask & 16) != 0 ? "" : phoneNumber, (mask & 32) != 0 ? "" : email, (mask & 64) != 0 ? Companion.computeFullName(firstName, lastName) : fullName);
    }

    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getFullName() {
        return this.fullName;
    }

    @Override
    public String toString() {
        return "BaseContact source:" + this.source + ", id:" + this.contactId + ", firstName:" + this.firstName + ", lastName:" + this.lastName + ", phoneNumber:" + this.phoneNumber + ", email:" + this.email + ", fullName:" + this.fullName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseContact)) {
            return false;
        }
        BaseContact baseContact = (BaseContact) obj;
        // Compares all seven fields, including the three mutable ones, so editing phone, email or
        // full name changes equality.
        if (!Intrinsics.areEqual(this.source, baseContact.source)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.contactId, baseContact.contactId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.firstName, baseContact.firstName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastName, baseContact.lastName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.phoneNumber, baseContact.phoneNumber)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.email, baseContact.email)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fullName, baseContact.fullName)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the same seven fields as equals with multiplier 31. Changing a mutable field after
        // the contact is put in a hash-based collection changes its hash, so it is no longer found
        // there.
        return (((((((((((this.source.hashCode() * 31) + this.contactId.hashCode()) * 31) + this.firstName.hashCode()) * 31) + this.lastName.hashCode()) * 31) + this.phoneNumber.hashCode()) * 31) + this.email.hashCode()) * 31) + this.fullName.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        // Field order here must match the reads in ContactCreator.createFromParcel.
        parcel.writeString(this.source);
        parcel.writeString(this.contactId);
        parcel.writeString(this.firstName);
        parcel.writeString(this.lastName);
        parcel.writeString(this.phoneNumber);
        parcel.writeString(this.email);
        parcel.writeString(this.fullName);
    }
}

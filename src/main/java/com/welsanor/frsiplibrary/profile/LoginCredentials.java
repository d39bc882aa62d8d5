/*
 * Carries one login through the app: server, extension and pin, plus a storage id and whether the
 * login came from a QR code. The pin lives in plain text in memory; encrypt stores its Cryptor
 * form in encryptedPin and decryptPassword restores it, while isEncrypted, isPasswordSaved and
 * needsUpdate read which of the two is present. The setters for server, pin and fromQrCode raise
 * the modified flag, which only setModified clears. Equality and hashCode use server and extension
 * alone, and the Parcelable methods write and read the fields in one fixed order.
 */
package com.welsanor.frsiplibrary.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.welsanor.frsiplibrary.utilities.crypto.Cryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.Logger;

/**
 * One saved login: the server, the extension and its pin (password). The pin is held in plain
 * text only in memory; what is saved is its encrypted form.
 */
public final class LoginCredentials implements Parcelable {

    /**
     * -1 marks a login that is not stored yet, as set by the three-argument constructor.
     */
    private int id;
    private boolean modified;
    private String server;
    private final String extension;
    private String pin;
    private boolean fromQrCode;
    /**
     * null means there is no encrypted form; isEncrypted depends on that.
     */
    private byte[] encryptedPin;

    public LoginCredentials(String server, String extension, String pin, int id, boolean fromQrCode, byte[] encryptedPin) {
        this.server = server;
        this.extension = extension;
        this.pin = pin;
        this.id = id;
        this.fromQrCode = fromQrCode;
        this.encryptedPin = encryptedPin;
    }

    /**
     * Bits 4 and 5 of the mask give fromQrCode and encryptedPin their defaults (false, null).
     */
    public LoginCredentials(String server, String extension, String pin, int id, boolean fromQrCode, byte[] encryptedPin,
                            int mask, DefaultConstructorMarker marker) {
        // For example, mask 48 gives fromQrCode false and encryptedPin null whatever was passed,
        // while mask 0 keeps both arguments.
        this(server, extension, pin, id, (mask & 16) == 0 && fromQrCode, (mask & 32) != 0 ? null : encryptedPin);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * True once the server or the pin was changed after loading; the database clears it on save.
     */
    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getServer() {
        return server;
    }

    /**
     * Marks the login as modified; so do setPin, setPassword and setFromQrCode, but not setId or
     * setEncryptedPin.
     */
    public void setServer(String server) {
        this.server = server;
        this.modified = true;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * The login screen's names: the domain is the server, the username the extension.
     */
    public String getDomain() {
        return server;
    }

    public String getUsername() {
        return extension;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
        this.modified = true;
    }

    public boolean isFromQrCode() {
        return fromQrCode;
    }

    public byte[] getEncryptedPin() {
        return encryptedPin;
    }

    public void setEncryptedPin(byte[] encryptedPin) {
        // Does not raise modified.
        this.encryptedPin = encryptedPin;
    }

    public boolean isEncrypted() {
        return encryptedPin != null;
    }

    public boolean isPasswordEncrypted() {
        return isEncrypted();
    }

    public boolean isPasswordSaved() {
        // For example, pin "   " with no encrypted form gives false, while any encrypted form
        // gives true even with a blank pin.
        return isEncrypted() || (pin != null && !pin.trim().isEmpty());
    }

    /**
     * Encrypts a plain pin; a blank pin is left as it is.
     */
    public void encrypt(Cryptor cryptor) {
        // The plain pin stays in memory and modified is left as it is; with a blank pin, an
        // earlier encryptedPin stays.
        if (pin != null && !pin.trim().isEmpty()) {
            encryptedPin = cryptor.encrypt(pin.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /**
     * Restores the plain pin from its encrypted form; a value the key can't open leaves the pin
     * empty.
     */
    public void decryptPassword(Cryptor cryptor) {
        if (encryptedPin == null) {
            return;
        }
        try {
            // The decrypted bytes are read as UTF-8, the charset that encrypt used.
            pin = new String(cryptor.decrypt(encryptedPin, null), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            Logger.error(e, "Unable to decrypt the saved password of %s", extension);
            pin = "";
        }
    }

    @Override
    public String toString() {
        return "LoginCredentials(id=" + id + ", server=" + server + ", extension=" + extension
                + ", fromQrCode=" + fromQrCode + ", encrypted=" + isEncrypted() + ")";
    }

    /**
     * A login typed on the login screen, not saved yet (id -1).
     */
    public LoginCredentials(String server, String extension, String pin) {
        this(server, extension, pin, -1, false, null);
    }

    public LoginCredentials(String server, String extension, String pin, int id) {
        this(server, extension, pin, id, false, null);
    }

    public String getPassword() {
        // Never null: a null pin reads as "".
        return pin == null ? "" : pin;
    }

    public void setPassword(String password) {
        setPin(password);
    }

    public void setFromQrCode(boolean fromQrCode) {
        this.fromQrCode = fromQrCode;
        this.modified = true;
    }

    /**
     * The name a profile is listed under: its extension.
     */
    public String getDisplayName() {
        return extension;
    }

    /**
     * A login can be tried once it names a server and an extension.
     */
    public boolean isValid() {
        // Values made only of whitespace count as missing.
        return server != null && !server.trim().isEmpty() && extension != null && !extension.trim().isEmpty();
    }

    /**
     * The same login as other: same server and extension.
     */
    public boolean matches(LoginCredentials other) {
        // Uses the same test as equals, so the pin and the id are ignored here too.
        return equals(other);
    }

    /**
     * A saved pin that is still kept in plain text (from before pins were encrypted); saving the
     * profile again encrypts it.
     */
    public boolean needsUpdate() {
        // For example, pin "1234" with encryptedPin null gives true; after encrypt it gives false.
        return !isEncrypted() && pin != null && !pin.trim().isEmpty();
    }

    /**
     * Two credentials are the same login when they name the same server and extension; the pin
     * and the id don't count.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LoginCredentials)) {
            return false;
        }
        LoginCredentials that = (LoginCredentials) other;
        // String.valueOf lets a null server or extension be compared without a
        // NullPointerException.
        return String.valueOf(server).equals(String.valueOf(that.server))
                && String.valueOf(extension).equals(String.valueOf(that.extension));
    }

    @Override
    public int hashCode() {
        // Built from the same two strings as equals, so equal logins hash alike and can serve as
        // HashMap or HashSet keys.
        return String.valueOf(server).hashCode() * 31 + String.valueOf(extension).hashCode();
    }

    /**
     * The plain pin is not written into the parcel; the encrypted one is.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(server);
        dest.writeString(extension);
        dest.writeInt(id);
        dest.writeInt(fromQrCode ? 1 : 0);
        // writeByteArray handles null, and createByteArray reads it back as null.
        dest.writeByteArray(encryptedPin);
        // The plain pin is written only when there is no encrypted form; otherwise null goes in
        // its place.
        dest.writeString(encryptedPin == null ? pin : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LoginCredentials> CREATOR = new Parcelable.Creator<LoginCredentials>() {
        @Override
        public LoginCredentials createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel wrote (server, extension, id, fromQrCode,
            // encrypted pin, pin), so both methods must change together. A login with an encrypted
            // form comes back with a null pin until decryptPassword runs, and modified starts
            // false.
            String server = in.readString();
            String extension = in.readString();
            int id = in.readInt();
            // 1 means true; writeToParcel writes only 1 or 0.
            boolean fromQrCode = in.readInt() == 1;
            byte[] encryptedPin = in.createByteArray();
            String pin = in.readString();
            return new LoginCredentials(server, extension, pin, id, fromQrCode, encryptedPin);
        }

        @Override
        public LoginCredentials[] newArray(int size) {
            return new LoginCredentials[size];
        }
    };
}

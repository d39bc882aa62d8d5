package com.welsanor.frsiplibrary.profile;

import com.welsanor.frsiplibrary.utilities.crypto.Cryptor;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import kotlin.jvm.internal.DefaultConstructorMarker;

import unnamed.Logger;

/**
 * One saved login: the server, the extension and its pin (password). The pin is held in plain
 * text only in memory; what is saved is its encrypted form.
 */
public final class LoginCredentials {

    private int id;
    private boolean modified;
    private String server;
    private final String extension;
    private String pin;
    private boolean fromQrCode;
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
        this.encryptedPin = encryptedPin;
    }

    public boolean isEncrypted() {
        return encryptedPin != null;
    }

    public boolean isPasswordEncrypted() {
        return isEncrypted();
    }

    public boolean isPasswordSaved() {
        return isEncrypted() || (pin != null && !pin.trim().isEmpty());
    }

    /**
     * Encrypts a plain pin; a blank pin is left as it is.
     */
    public void encrypt(Cryptor cryptor) {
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
}

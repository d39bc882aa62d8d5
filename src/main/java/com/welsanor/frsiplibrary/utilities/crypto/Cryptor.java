/*
 * Encrypts and decrypts byte arrays with a single key obtained through Companion.getInstance. On
 * first use getInstance generates a 256-bit key and saves it Base64-encoded in a private
 * preferences file; later calls load it from there. encrypt prepends a fresh random IV to each
 * result, and decrypt reads the IV back from those same leading bytes, so the two methods only
 * work on each other's output.
 */
package com.welsanor.frsiplibrary.utilities.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * AES-GCM encryption of saved passwords. The key is made once per install and kept in the app's
 * private preferences; every encrypted value is the 12-byte IV followed by the cipher text.
 */
public final class Cryptor {

    public static final Companion Companion = new Companion(null);
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes, so encrypting n bytes returns 12 + n + 16; 5 bytes of data give
     * 33.
     */
    private static final int TAG_BITS = 128;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    public Cryptor(SecretKey key) {
        this.key = key;
    }

    public static byte[] encrypt$default(Cryptor cryptor, byte[] data, byte[] associatedData, int mask, Object obj) {
        // When bit 2 of mask is set the associated data is replaced by null, so mask 2 encrypts
        // with no associated data.
        return cryptor.encrypt(data, (mask & 2) != 0 ? null : associatedData);
    }

    public byte[] encrypt(byte[] data, byte[] associatedData) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call keeps GCM from reusing an IV under the same key, and makes
            // two encryptions of the same data differ.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            if (associatedData != null) {
                cipher.updateAAD(associatedData);
            }
            byte[] sealed = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, result, IV_LENGTH, sealed.length);
            return result;
        } catch (GeneralSecurityException e) {
            // Failures are rethrown unchecked, so encrypt declares no exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws GeneralSecurityException when the data was not made by this key or was altered.
     */
    public byte[] decrypt(byte[] data, byte[] associatedData) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 12 bytes of the input.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        if (associatedData != null) {
            // Decryption fails unless the same associated data, or none, is given as at
            // encryption.
            cipher.updateAAD(associatedData);
        }
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    public static final class Companion {
        private static final String PREFS = "com.welsanor.frsiplibrary.utilities.crypto.Cryptor";
        private static final String KEY = "key";
        private static Cryptor instance;

        public Companion(DefaultConstructorMarker marker) {
        }

        /**
         * synchronized so two first callers cannot each generate and save a different key.
         */
        public static synchronized Cryptor getInstance(Context context) {
            if (instance == null) {
                SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String stored = preferences.getString(KEY, null);
                SecretKey key;
                if (stored != null) {
                    key = new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
                } else {
                    try {
                        KeyGenerator generator = KeyGenerator.getInstance("AES");
                        generator.init(256);
                        key = generator.generateKey();
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                    // commit() writes synchronously, so the key is saved before any value is
                    // encrypted with it; a lost key would leave earlier values undecryptable.
                    preferences.edit().putString(KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).commit();
                }
                instance = new Cryptor(key);
            }
            return instance;
        }
    }
}
